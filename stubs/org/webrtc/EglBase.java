// Stand-in for the WebRTC library's EglBase: OpenGL/EGL cannot run here; it only hands out a context token.
package org.webrtc;

public class EglBase {
	public interface Context {
	}

	final Context context = new Context() {};

	EglBase() {}

	public static EglBase create() { return new EglBase(); }

	public Context getEglBaseContext() { return context; }

	public void release() {
	}
}
