// Stand-in for the WebRTC library's JavaAudioDeviceModule: the audio device cannot run here; nothing records or
// plays. No media flows.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
	public static class Builder {
		public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
	}

	JavaAudioDeviceModule() {}

	public static Builder builder(Context context) { return new Builder(); }

	public void setMicrophoneMute(boolean mute) {
	}

	public void setSpeakerMute(boolean mute) {
	}

	public void setAudioRecordEnabled(boolean enabled) {
	}

	public void release() {
	}
}
