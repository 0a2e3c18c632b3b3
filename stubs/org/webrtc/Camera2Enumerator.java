// Stand-in for the WebRTC library's Camera2Enumerator: lists the device's cameras through CameraManager as the
// real one does; the capturers it makes never capture (the camera cannot run here).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
	final CameraManager manager;

	public Camera2Enumerator(Context context) {
		manager = context.getSystemService(CameraManager.class);
	}

	public String[] getDeviceNames() {
		try {
			return manager.getCameraIdList();
		} catch (Exception error) {
			return new String[0];
		}
	}

	public boolean isFrontFacing(String name) {
		try {
			Integer facing = manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
			return null != facing && facing == CameraCharacteristics.LENS_FACING_FRONT;
		} catch (Exception error) {
			return false;
		}
	}

	public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
		return new CameraVideoCapturer(this, name);
	}
}
