// Stand-in for the WebRTC library's SdpObserver: called back by the stand-in PeerConnection on its signalling thread.
package org.webrtc;

public interface SdpObserver {
	void onCreateSuccess(SessionDescription description);
	void onSetSuccess();
	void onCreateFailure(String error);
	void onSetFailure(String error);
}
