// Stand-in for the WebRTC library's CameraVideoCapturer: the camera cannot run here. It keeps which device is in
// use and whether capture is on, and switches among the enumerator's devices on a camera thread of its own, as the
// real one reports. No frames flow.
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

public class CameraVideoCapturer {
	public interface CameraEventsHandler {
	}

	public interface CameraSwitchHandler {
		void onCameraSwitchDone(boolean front);
		void onCameraSwitchError(String reason);
	}

	final Camera2Enumerator enumerator;
	String name;
	boolean running;

	CameraVideoCapturer(Camera2Enumerator enumerator, String name) {
		this.enumerator = enumerator;
		this.name = name;
	}

	public void initialize(SurfaceTextureHelper texture, Context context, CapturerObserver observer) {
	}

	public synchronized void startCapture(int width, int height, int fps) {
		running = true;
	}

	public synchronized void stopCapture() {
		running = false;
	}

	public void switchCamera(CameraSwitchHandler handler) {
		new Thread(() -> {
			String error = null;
			boolean front = false;
			synchronized (this) {
				String[] names = enumerator.getDeviceNames();
				if (names.length < 2) error = "No camera to switch to.";
				else if (!running) error = "Camera is not running.";
				else {
					name = names[(Arrays.asList(names).indexOf(name) + 1) % names.length];
					front = enumerator.isFrontFacing(name);
				}
			}
			if (null == handler) return;
			if (null == error) handler.onCameraSwitchDone(front);
			else handler.onCameraSwitchError(error);
		}, "CameraThread").start();
	}

	public synchronized void dispose() {
		running = false;
	}
}
