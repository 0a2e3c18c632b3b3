// Stand-in for the WebRTC library's CapturerObserver: the camera cannot run here, so no frames are ever handed on.
package org.webrtc;

public interface CapturerObserver {
}
