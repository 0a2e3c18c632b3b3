// Stand-in for the WebRTC library's RtpReceiver: holds the remote track; the native engine cannot run here. No media flows.
package org.webrtc;

public class RtpReceiver {
	final MediaStreamTrack track;

	RtpReceiver(MediaStreamTrack track) { this.track = track; }

	public MediaStreamTrack track() { return track; }
}
