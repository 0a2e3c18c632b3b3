// Stand-in for the WebRTC library's SurfaceTextureHelper: OpenGL textures cannot run here. No media flows.
package org.webrtc;

public class SurfaceTextureHelper {
	SurfaceTextureHelper() {}

	public static SurfaceTextureHelper create(String threadName, EglBase.Context context) { return new SurfaceTextureHelper(); }

	public void dispose() {
	}
}
