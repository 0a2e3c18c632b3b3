// Stand-in for the WebRTC library's VideoTrack: the native engine, camera and renderer cannot run here; sinks get
// no frames. No media flows.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
	VideoTrack(String id) { super(id); }

	public void addSink(SurfaceViewRenderer sink) {
	}

	public void removeSink(SurfaceViewRenderer sink) {
	}
}
