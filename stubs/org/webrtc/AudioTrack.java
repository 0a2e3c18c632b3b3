// Stand-in for the WebRTC library's AudioTrack: the native engine and audio device cannot run here. No media flows.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	AudioTrack(String id) { super(id); }
}
