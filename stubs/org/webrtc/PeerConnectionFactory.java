// Stand-in for the WebRTC library's PeerConnectionFactory: the native engine cannot run here; it makes the
// stand-in peer, sources and tracks. No media flows.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
	public static class InitializationOptions {
		public static Builder builder(Context context) { return new Builder(); }
		public static class Builder {
			public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
		}
	}

	public static class Builder {
		public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { return this; }
		public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) { return this; }
		public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) { return this; }
		public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
	}

	/**
	 * This does nothing here, whereas WebRTC loads and initialises its native library.
	 */
	public static void initialize(InitializationOptions options) {
	}

	public static Builder builder() { return new Builder(); }

	/**
	 * The configuration and its ICE servers are ignored here.
	 */
	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}

	public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

	public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

	public VideoSource createVideoSource(boolean screencast) { return new VideoSource(); }

	public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

	public void dispose() {
	}
}
