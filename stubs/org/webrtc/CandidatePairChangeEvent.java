// Stand-in for the WebRTC library's CandidatePairChangeEvent: the local and remote candidate of the selected pair.
package org.webrtc;

public final class CandidatePairChangeEvent {
	public final IceCandidate local;
	public final IceCandidate remote;

	CandidatePairChangeEvent(IceCandidate local, IceCandidate remote) {
		this.local = local;
		this.remote = remote;
	}
}
