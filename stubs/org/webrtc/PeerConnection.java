// Stand-in for the WebRTC library's PeerConnection: the native engine cannot run here. It writes the SDP and
// 127.0.0.1 host candidates the call flow reads, calls back on a signalling thread of its own as the real one
// does, and reports a selected pair and CONNECTED once both descriptions and a remote candidate are in. No media flows.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
	public enum SdpSemantics { UNIFIED_PLAN }
	public enum BundlePolicy { MAXBUNDLE }
	public enum RtcpMuxPolicy { REQUIRE }
	public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
	// Never reported by this stand-in.
	public enum SignalingState {}
	public enum IceConnectionState {}
	public enum IceGatheringState {}
	public enum PeerConnectionState { CONNECTED, DISCONNECTED, FAILED, CLOSED }

	public interface Observer {
		void onSignalingChange(SignalingState state);
		void onIceConnectionChange(IceConnectionState state);
		void onIceConnectionReceivingChange(boolean receiving);
		void onIceGatheringChange(IceGatheringState state);
		void onIceCandidate(IceCandidate candidate);
		void onIceCandidatesRemoved(IceCandidate[] candidates);
		void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);
		void onAddStream(MediaStream stream);
		void onRemoveStream(MediaStream stream);
		void onDataChannel(DataChannel channel);
		void onRenegotiationNeeded();
		void onConnectionChange(PeerConnectionState state);
		void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
	}

	public static class IceServer {
		public final List<String> urls;
		IceServer(List<String> urls) { this.urls = urls; }
		public static Builder builder(String url) { return new Builder(url); }
		public static class Builder {
			final String url;
			Builder(String url) { this.url = url; }
			public IceServer createIceServer() { return new IceServer(List.of(url)); }
		}
	}

	public static class RTCConfiguration {
		public List<IceServer> iceServers;
		public SdpSemantics sdpSemantics;
		public BundlePolicy bundlePolicy;
		public RtcpMuxPolicy rtcpMuxPolicy;
		public ContinualGatheringPolicy continualGatheringPolicy;
		public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
	}

	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	final Observer observer;
	final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "signaling_thread");
		thread.setDaemon(true);
		return thread;
	});
	final SecureRandom random = new SecureRandom();
	// ICE credentials and the DTLS fingerprint are made once per peer, as the real one does with its certificate.
	final String ufrag = text(4), password = text(24), fingerprint = fingerprint();
	final long session = random.nextLong() & Long.MAX_VALUE;
	final List<MediaStreamTrack> senders = new CopyOnWriteArrayList<>();
	final List<RtpReceiver> receivers = new CopyOnWriteArrayList<>();
	final HashSet<String> received = new HashSet<>();
	volatile SessionDescription local, remote;
	volatile boolean closed;
	IceCandidate localCandidate, remoteCandidate;
	boolean connected;

	PeerConnection(Observer observer) { this.observer = observer; }

	String text(int length) {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < length; i++) value.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
		return value.toString();
	}

	String fingerprint() {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < 32; i++) value.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
		return value.toString();
	}

	void run(Runnable task) {
		try {
			signaling.execute(() -> { if (!closed) task.run(); });
		} catch (RejectedExecutionException disposed) {
		}
	}

	/** Each section is {kind, mid, direction}, in m-line order. */
	static List<String[]> sections(String sdp) {
		ArrayList<String[]> sections = new ArrayList<>();
		for (String line : sdp.split("[\r\n]+"))
			if (line.startsWith("m=")) sections.add(new String[] { line.substring(2, line.indexOf(' ')), null, "sendrecv" });
			else if (!sections.isEmpty() && line.startsWith("a=mid:")) sections.get(sections.size() - 1)[1] = line.substring(6);
			else if (!sections.isEmpty() && line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) sections.get(sections.size() - 1)[2] = line.substring(2);
		return sections;
	}

	boolean sending(String kind) {
		for (MediaStreamTrack track : senders) if (kind.equals(track instanceof VideoTrack ? "video" : "audio")) return true;
		return false;
	}

	String sdp(List<String[]> sections, String setup) {
		StringBuilder value = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
		for (String[] section : sections) value.append(' ').append(section[1]);
		value.append("\r\na=msid-semantic: WMS\r\n");
		for (String[] section : sections) {
			boolean audio = section[0].equals("audio");
			value.append("m=").append(section[0]).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111\r\n" : " 9 UDP/TLS/RTP/SAVPF 96\r\n")
					.append("c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(password)
					.append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint).append("\r\na=setup:").append(setup)
					.append("\r\na=mid:").append(section[1]).append("\r\na=").append(section[2]).append("\r\na=rtcp-mux\r\n")
					.append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
		}
		return value.toString();
	}

	/**
	 * Both audio switches do nothing here. In WebRTC they turn recording and playout of the
	 * connection's audio on or off.
	 */
	public void setAudioRecording(boolean recording) {
	}

	public void setAudioPlayout(boolean playout) {
	}

	/**
	 * This only records the track, so that offers and answers list its kind. The streamIds are
	 * ignored and nothing is returned, whereas WebRTC's addTrack returns an RtpSender.
	 */
	public void addTrack(MediaStreamTrack track, List<String> streamIds) {
		senders.add(track);
	}

	/**
	 * The constraints are ignored here, as in createAnswer. The offer gets one sendrecv section
	 * per added track, with mids numbered from 0 in the order the tracks were added.
	 */
	public void createOffer(SdpObserver callback, MediaConstraints constraints) {
		run(() -> {
			ArrayList<String[]> sections = new ArrayList<>();
			for (MediaStreamTrack track : senders)
				sections.add(new String[] { track instanceof VideoTrack ? "video" : "audio", String.valueOf(sections.size()), "sendrecv" });
			callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp(sections, "actpass")));
		});
	}

	public void createAnswer(SdpObserver callback, MediaConstraints constraints) {
		run(() -> {
			SessionDescription offer = remote;
			if (null == offer || offer.type != SessionDescription.Type.OFFER) {
				callback.onCreateFailure("CreateAnswer called without remote offer.");
				return;
			}
			// The answer keeps the offer's sections and mids; it sends only the kinds it has tracks for.
			List<String[]> sections = sections(offer.description);
			for (String[] section : sections) section[2] = sending(section[0]) ? "sendrecv" : "recvonly";
			callback.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp(sections, "active")));
		});
	}

	public void setLocalDescription(SdpObserver callback, SessionDescription description) {
		run(() -> {
			local = description;
			callback.onSetSuccess();
			// One host candidate on the first (bundled) section, gathered once.
			if (null == localCandidate) {
				localCandidate = new IceCandidate(sections(description.description).get(0)[1], 0, "candidate:" + (1 + random.nextInt(Integer.MAX_VALUE)) +
						" 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384)) + " typ host generation 0 ufrag " + ufrag + " network-id 1");
				observer.onIceCandidate(localCandidate);
			}
			connect();
		});
	}

	public void setRemoteDescription(SdpObserver callback, SessionDescription description) {
		run(() -> {
			remote = description;
			// A remote track per section the other side sends, reported before the set succeeds.
			for (String[] section : sections(description.description))
				if ((section[2].equals("sendrecv") || section[2].equals("sendonly")) && received.add(section[1])) {
					RtpReceiver receiver = new RtpReceiver(section[0].equals("video") ? new VideoTrack("remote-" + section[1]) : new AudioTrack("remote-" + section[1]));
					receivers.add(receiver);
					observer.onAddTrack(receiver, new MediaStream[0]);
				}
			callback.onSetSuccess();
			connect();
		});
	}

	public SessionDescription getRemoteDescription() {
		return remote;
	}

	public boolean addIceCandidate(IceCandidate candidate) {
		if (closed || null == remote) return false;
		run(() -> {
			if (null == remoteCandidate) remoteCandidate = candidate;
			connect();
		});
		return true;
	}

	void connect() {
		if (connected || null == local || null == remote || null == localCandidate || null == remoteCandidate) return;
		connected = true;
		observer.onSelectedCandidatePairChanged(new CandidatePairChangeEvent(localCandidate, remoteCandidate));
		observer.onConnectionChange(PeerConnectionState.CONNECTED);
	}

	public List<RtpReceiver> getReceivers() {
		return new ArrayList<>(receivers);
	}

	/**
	 * This only sets the flag: later queued tasks are skipped and addIceCandidate returns false,
	 * but the signalling thread runs on until dispose. WebRTC's close also tears down the
	 * connection's transports.
	 */
	public void close() {
		closed = true;
	}

	public void dispose() {
		closed = true;
		signaling.shutdown();
	}
}
