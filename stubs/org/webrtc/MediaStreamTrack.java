// Stand-in for the WebRTC library's MediaStreamTrack: the native engine cannot run here; a track only keeps its
// id and enabled flag. No media flows.
package org.webrtc;

public class MediaStreamTrack {
	final String id;
	volatile boolean enabled = true;

	MediaStreamTrack(String id) { this.id = id; }

	public String id() { return id; }

	public boolean enabled() { return enabled; }

	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}

	public void dispose() {
	}
}
