// Stand-in for the WebRTC library's RendererCommon: the renderer cannot run here, so no renderer events come.
package org.webrtc;

public class RendererCommon {
	public interface RendererEvents {
	}

	public enum ScalingType { SCALE_ASPECT_FIT }
}
