// Stand-in for the WebRTC library's SurfaceViewRenderer: a plain SurfaceView; the renderer cannot run here, so
// nothing is drawn. No media flows.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
	public SurfaceViewRenderer(Context context) { super(context); }

	public void init(EglBase.Context context, RendererCommon.RendererEvents events) {
	}

	public void setMirror(boolean mirror) {
	}

	public void setScalingType(RendererCommon.ScalingType type) {
	}

	public void release() {
	}
}
