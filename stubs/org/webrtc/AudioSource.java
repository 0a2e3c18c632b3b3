// Stand-in for the WebRTC library's AudioSource: the native engine and audio device cannot run here. No media flows.
package org.webrtc;

public class AudioSource {
	AudioSource() {}

	public void dispose() {
	}
}
