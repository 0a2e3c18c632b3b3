// Stand-in for the WebRTC library's VideoSource: the native engine and camera cannot run here. No media flows.
package org.webrtc;

public class VideoSource {
	final CapturerObserver observer = new CapturerObserver() {};

	VideoSource() {}

	public CapturerObserver getCapturerObserver() { return observer; }

	public void dispose() {
	}
}
