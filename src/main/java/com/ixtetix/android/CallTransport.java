/*
 * Runs one WebRTC peer connection for a call with audio and optional video. Microphone, speaker
 * and camera start muted or stopped, and only gate() turns them on. The constructor builds the
 * factory, the peer and disabled local tracks, then starts a 250 ms readiness loop on the main
 * handler. Signalling runs through makeOffer or receiveOffer/receiveAnswer into setLocal and
 * setRemote, which pass SDP through CallPolicy.sdp. Remote candidates are deduplicated and held
 * until a remote description exists. Peer callbacks are reposted to the main thread, where they
 * update connected and direct and call gate() again. fail() and close() tear everything down, and
 * only the first call of either acts.
 */
package com.ixtetix.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

final class CallTransport implements PeerConnection.Observer {
	/**
	 * Owner callbacks. state receives the words "connected", "connecting", "disconnected" and
	 * "ended", plus a camera message; video receives null tracks when the call closes.
	 */
	interface Listener {
		void candidate(IceCandidate value);

		void video(VideoTrack local, VideoTrack remote);

		void state(String value);

		void failure(Exception error);
	}

	interface SDP {
		void ready(String value);
	}

	/**
	 * Defaults to true, so until setMediaReady replaces it, gate depends only on the other
	 * conditions.
	 */
	BooleanSupplier mediaReady = () -> true;
	final BooleanSupplier ready;
	/**
	 * Polls every 250 ms on the main handler. It ends the call once the ready supplier turns
	 * false, and otherwise re-runs gate so changes in the suppliers or permissions take effect.
	 */
	final Runnable readiness = new Runnable() {
		@Override
		public void run() {
			if (closed)
				return;
			if (!ready.getAsBoolean()) {
				// The failure path returns without reposting, so the loop stops here, and fail
				// closes the transport.
				fail(new Exception("\u0417\u0432\u043e\u043d\u043e\u043a \u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d \u043f\u0440\u0438 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"));
				return;
			}
			gate();
			// The task reschedules itself. close removes it with removeCallbacks, and the closed
			// check above also stops it.
			main.postDelayed(this, 250);
		}
	};
	final Handler main = new Handler(Looper.getMainLooper());
	final Context context;
	final boolean video;
	final Listener listener;
	EglBase egl;
	JavaAudioDeviceModule audio;
	PeerConnectionFactory factory;
	PeerConnection peer;
	AudioSource audioSource;
	VideoSource source;
	SurfaceTextureHelper texture;
	CameraVideoCapturer camera;
	AudioTrack localAudio;
	VideoTrack localVideo;
	VideoTrack remoteVideo;
	boolean cameraRunning;
	boolean closed;
	boolean connected;
	boolean direct;
	/**
	 * Starts true and is cleared only in close, which makes that last gate() deny all media.
	 */
	boolean authorized = true;
	boolean muted;
	boolean cameraEnabled;
	List<String> localMids;
	List<String> remoteMids;
	/**
	 * Remote candidates that arrive before any remote description. setRemote flushes them in
	 * arrival order.
	 */
	final ArrayList<IceCandidate> waiting = new ArrayList<>();
	/**
	 * Keys of the form sdp|mid|index, used to drop duplicate remote candidates and to cap their
	 * number.
	 */
	final HashSet<String> seen = new HashSet<>();

	CallTransport(Context context, boolean video, boolean camera, BooleanSupplier ready,
			Listener listener) throws Exception {
		this.context = context;
		this.ready = ready;
		this.video = video;
		// A camera request is ignored for an audio-only call, because cameraEnabled needs both
		// flags.
		cameraEnabled = camera && video;
		this.listener = listener;
		try {
			PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
					.builder(context.getApplicationContext()).createInitializationOptions());
			egl = EglBase.create();
			audio = JavaAudioDeviceModule.builder(context).createAudioDeviceModule();
			// The device starts fully muted with recording off. Only gate enables it, once every
			// condition holds.
			audio.setMicrophoneMute(true);
			audio.setSpeakerMute(true);
			audio.setAudioRecordEnabled(false);
			factory = PeerConnectionFactory.builder().setAudioDeviceModule(audio)
					.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl
							.getEglBaseContext(), true, true))
					.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
					.createPeerConnectionFactory();
			PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(
					Collections.singletonList(PeerConnection.IceServer.builder(
							"stun:stun.calls.example:3478").createIceServer()));
			// Unified plan with max-bundle and required rtcp-mux keeps all media on one transport.
			cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
			cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
			cfg.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
			cfg.continualGatheringPolicy =
					PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
			peer = factory.createPeerConnection(cfg, this);
			if (null == peer)
				throw new Exception("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u043f\u0440\u044f\u043c\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435");
			// Peer-level recording and playout also start off, matching the muted device.
			peer.setAudioRecording(false);
			peer.setAudioPlayout(false);
			audioSource = factory.createAudioSource(new MediaConstraints());
			localAudio = factory.createAudioTrack("independent-audio", audioSource);
			localAudio.setEnabled(false);
			// The audio track is sent disabled; gate enables it later.
			peer.addTrack(localAudio, Collections.singletonList("independent"));
			// The first readiness check runs 250 ms after construction, even for audio-only calls,
			// which return below.
			main.postDelayed(readiness, 250);
			if (!video)
				return;
			source = factory.createVideoSource(false);
			localVideo = factory.createVideoTrack("independent-video", source);
			localVideo.setEnabled(false);
			peer.addTrack(localVideo, Collections.singletonList("independent"));
			Camera2Enumerator enumerator = new Camera2Enumerator(context);
			String name = null;
			// Prefers a front-facing camera, otherwise takes the first device. With no devices, no
			// capturer is made, but the video track is still added.
			for (String device : enumerator.getDeviceNames())
				if (enumerator.isFrontFacing(device)) {
					name = device;
					break;
				}
			if (null == name && enumerator.getDeviceNames().length > 0)
				name = enumerator.getDeviceNames()[0];
			// The capturer is only initialized here; gate starts it at 640x480 and 24 fps once
			// audio and video are both allowed.
			if (null != name && camera) {
				this.camera = enumerator.createCapturer(name, null);
				texture = SurfaceTextureHelper.create("IndependentCamera", egl.getEglBaseContext());
				this.camera.initialize(texture, context, source.getCapturerObserver());
			}
			// Posted so the listener gets the local track on the main thread after the constructor
			// returns; it is skipped if the call has closed meanwhile.
			main.post(() -> {
				if (!closed)
					listener.video(localVideo, null);
			});
		} catch (Exception error) {
			// close null-checks each object, so it releases exactly what was built before the
			// failure, and then the error is rethrown.
			close();
			throw error;
		}
	}

	void setMediaReady(BooleanSupplier value) {
		mediaReady = value;
		gate();
	}

	/**
	 * The offer is applied through setLocal on the main thread; a creation failure reaches fail
	 * through Observer.
	 */
	void makeOffer(SDP callback) {
		peer.createOffer(new Observer() {
			@Override
			public void onCreateSuccess(SessionDescription value) {
				main.post(() -> setLocal(value, callback));
			}
		}, new MediaConstraints());
	}

	void setLocal(SessionDescription value, SDP callback) {
		if (closed)
			return;
		try {
			// localMids is recorded before the description is applied, so a later setRemote
			// compares the answer against it.
			localMids = CallPolicy.sdp(value.description, video);
			peer.setLocalDescription(new Observer() {
				@Override
				public void onSetSuccess() {
					// The SDP text is handed out only after setLocalDescription succeeds, and not
					// at all if the call closed in between.
					main.post(() -> {
						if (!closed)
							callback.ready(value.description);
					});
				}
			}, value);
		} catch (Exception error) {
			fail(error);
		}
	}

	void receiveOffer(String offer, SDP callback) {
		// The answer is created only after the remote offer is applied and any held candidates are
		// flushed.
		setRemote(offer, SessionDescription.Type.OFFER, () -> peer.createAnswer(new Observer() {
			@Override
			public void onCreateSuccess(SessionDescription value) {
				main.post(() -> setLocal(value, callback));
			}
		}, new MediaConstraints()));
	}

	void receiveAnswer(String answer) {
		setRemote(answer, SessionDescription.Type.ANSWER, () -> {
		});
	}

	void setRemote(String sdp, SessionDescription.Type type, Runnable done) {
		if (closed)
			return;
		try {
			// The remote media ids must match the local ones once a local description exists. An
			// offerer with local ids [0, 1] gets false from the check below for an answer listing
			// only [0]. An answerer has no localMids yet, so any offer passes.
			List<String> next = CallPolicy.sdp(sdp, video);
			CallPolicy.require(null == localMids || localMids.equals(next));
			// Set before the description is applied, so candidates that arrive meanwhile are
			// checked against the new ids.
			remoteMids = next;
			peer.setRemoteDescription(new Observer() {
				@Override
				public void onSetSuccess() {
					main.post(() -> {
						if (closed)
							return;
						try {
							// Flushing happens only after the remote description succeeds, because
							// addIceCandidate needs it. A failing candidate fails the call.
							for (IceCandidate value : waiting)
								add(value);
							waiting.clear();
							done.run();
						} catch (Exception error) {
							fail(error);
						}
					});
				}
			}, new SessionDescription(type, sdp));
		} catch (Exception error) {
			fail(error);
		}
	}

	/**
	 * Throws to the caller when CallPolicy.candidate rejects. A repeat of the same sdp, mid and
	 * index returns silently, and CallPolicy.require is given whether at most 128 distinct keys
	 * have been seen.
	 */
	void remote(IceCandidate candidate) throws Exception {
		CallPolicy.candidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex, video,
				remoteMids);
		String key = candidate.sdp + '|' + candidate.sdpMid + '|' + candidate.sdpMLineIndex;
		if (!seen.add(key))
			return;
		CallPolicy.require(seen.size() <= 128);
		if (null == peer.getRemoteDescription())
			waiting.add(candidate);
		else
			add(candidate);
	}

	void add(IceCandidate candidate) throws Exception {
		CallPolicy.candidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex, video,
				remoteMids);
		// addIceCandidate returning false is turned into an exception, so callers fail the call.
		if (!peer.addIceCandidate(candidate))
			throw new Exception("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c ICE-\u0430\u0434\u0440\u0435\u0441");
	}

	void gate() {
		if (closed || null == audio || null == peer || null == localAudio)
			return;
		// The microphone is allowed only when all of these hold: authorized, connected, direct,
		// both suppliers and the RECORD_AUDIO permission. muted limits capture only. For example,
		// when connected and direct with muted true, the mic is muted and recording is off, but
		// the speaker, playout and remote tracks stay on.
		boolean allowMic = authorized && connected && direct && ready.getAsBoolean() &&
				mediaReady.getAsBoolean() && context.checkSelfPermission(Manifest.permission
						.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		audio.setMicrophoneMute(!allowMic || muted);
		audio.setSpeakerMute(!allowMic);
		audio.setAudioRecordEnabled(allowMic && !muted);
		peer.setAudioRecording(allowMic && !muted);
		peer.setAudioPlayout(allowMic);
		localAudio.setEnabled(allowMic && !muted);
		// Remote tracks are disabled as they arrive in onAddTrack and are enabled only here.
		for (RtpReceiver receiver : peer.getReceivers())
			if (null != receiver.track())
				receiver.track().setEnabled(allowMic);
		boolean allowVideo = cameraEnabled && context.checkSelfPermission(Manifest.permission
				.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if (null != localVideo)
			localVideo.setEnabled(allowMic && allowVideo);
		if (null != camera)
			try {
				// cameraRunning keeps start and stop from being repeated on each 250 ms pass.
				if (allowMic && allowVideo && !cameraRunning) {
					camera.startCapture(640, 480, 24);
					cameraRunning = true;
				} else if ((!allowMic || !allowVideo) && cameraRunning) {
					camera.stopCapture();
					cameraRunning = false;
				}
			} catch (Exception disconnectedDevice) {
				// A capture error turns video off until camera(true) is called, and reports the
				// camera message through listener.state.
				cameraEnabled = false;
				localVideo.setEnabled(false);
				listener.state("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430");
			}
	}

	void muted(boolean value) {
		muted = value;
		gate();
	}

	void camera(boolean value) {
		if (closed)
			return;
		// A capturer is created lazily, only for a video call with a source, with camera
		// permission and when none exists yet.
		if (value && null == camera && video && null != source && context.checkSelfPermission(Manifest
				.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
			try {
				Camera2Enumerator enumerator = new Camera2Enumerator(context);
				String name = null;
				for (String device : enumerator.getDeviceNames())
					if (enumerator.isFrontFacing(device)) {
						name = device;
						break;
					}
				if (null == name && enumerator.getDeviceNames().length > 0)
					name = enumerator.getDeviceNames()[0];
				if (null != name) {
					camera = enumerator.createCapturer(name, null);
					if (null != camera) {
						texture = SurfaceTextureHelper.create("IndependentCamera", egl
								.getEglBaseContext());
						camera.initialize(texture, context, source.getCapturerObserver());
					}
				}
			} catch (RuntimeException failure) {
				listener.state("\u041a\u0430\u043c\u0435\u0440\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430");
				// A failed creation forces value to false, so cameraEnabled ends up false.
				value = false;
			}
		cameraEnabled = value && null != camera;
		gate();
	}

	void switchCamera() {
		if (null != camera && !closed)
			camera.switchCamera(null);
	}

	void fail(Exception error) {
		if (closed)
			return;
		// Closing before notifying means the listener sees a closed transport, and only the first
		// error is reported.
		close();
		listener.failure(error);
	}

	void close() {
		if (closed)
			return;
		// The flags are cleared and gate runs while closed is still false, because gate returns
		// early once closed. This mutes the device and stops capture before disposal.
		authorized = false;
		connected = false;
		direct = false;
		gate();
		closed = true;
		main.removeCallbacks(readiness);
		if (null != camera) {
			try {
				camera.stopCapture();
			} catch (Exception ignored) {
			}
			camera.dispose();
		}
		if (null != peer) {
			peer.close();
			peer.dispose();
			peer = null;
		}
		// The listener drops its tracks before they are disposed below.
		listener.video(null, null);
		if (null != localAudio)
			localAudio.dispose();
		if (null != localVideo)
			localVideo.dispose();
		if (null != audioSource)
			audioSource.dispose();
		if (null != source)
			source.dispose();
		if (null != texture)
			texture.dispose();
		// The factory, audio module and EGL context are released after everything created from
		// them.
		if (null != factory)
			factory.dispose();
		if (null != audio)
			audio.release();
		if (null != egl)
			egl.release();
		waiting.clear();
		seen.clear();
	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState state) {
	}

	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
	}

	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {
	}

	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] candidates) {
	}

	@Override
	public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
		main.post(() -> {
			if (closed)
				return;
			// Media is cut while the new pair is checked. A pair that CallPolicy.candidate rejects
			// fails the call.
			direct = false;
			gate();
			try {
				CallPolicy.candidate(event.local.sdp, true);
				CallPolicy.candidate(event.remote.sdp, true);
				direct = true;
				gate();
				// If the connection already reported CONNECTED while not direct, this upgrades the
				// state from "connecting" to "connected".
				if (connected)
					listener.state("connected");
			} catch (Exception untrusted) {
				fail(untrusted);
			}
		});
	}

	@Override
	public void onAddStream(MediaStream stream) {
	}

	@Override
	public void onRemoveStream(MediaStream stream) {
	}

	@Override
	public void onDataChannel(DataChannel channel) {
		// Data channels are not used; any the remote opens is closed.
		channel.close();
	}

	@Override
	public void onRenegotiationNeeded() {
	}

	@Override
	public void onConnectionChange(PeerConnection.PeerConnectionState state) {
		main.post(() -> {
			if (closed)
				return;
			// Only CONNECTED counts, so DISCONNECTED also mutes media through gate.
			connected = state == PeerConnection.PeerConnectionState.CONNECTED;
			gate();
			switch (state) {
			case CONNECTED:
				listener.state(direct ? "connected" : "connecting");
				break;
			case DISCONNECTED:
				listener.state("disconnected");
				break;
			case FAILED:
				fail(new Exception("\u041f\u0440\u044f\u043c\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e"));
				break;
			case CLOSED:
				// close runs before "ended", so the listener is notified after teardown.
				close();
				listener.state("ended");
				break;
			default:
				listener.state("connecting");
				break;
			}
		});
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		main.post(() -> {
			if (closed)
				return;
			try {
				// Local candidates are checked against localMids before they are handed to
				// signalling; a rejected one fails the call.
				CallPolicy.candidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex,
						video, localMids);
				listener.candidate(candidate);
			} catch (Exception untrusted) {
				fail(untrusted);
			}
		});
	}

	@Override
	public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
		if (null != receiver.track())
			receiver.track().setEnabled(false);
		main.post(() -> {
			if (closed)
				return;
			// Only video tracks are reported; remote audio is controlled through the receiver loop
			// in gate.
			if (receiver.track() instanceof VideoTrack) {
				remoteVideo = (VideoTrack) receiver.track();
				listener.video(localVideo, remoteVideo);
			}
			gate();
		});
	}

	/**
	 * Any create or set failure in signalling ends the call, on the main thread.
	 */
	abstract class Observer implements SdpObserver {
		@Override
		public void onCreateSuccess(SessionDescription value) {
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
			main.post(() -> fail(new Exception(error)));
		}

		@Override
		public void onSetFailure(String error) {
			main.post(() -> fail(new Exception(error)));
		}
	}
}
