// Stand-in for the WebRTC library's DefaultVideoEncoderFactory: the native codecs cannot run here. No media flows.
package org.webrtc;

public class DefaultVideoEncoderFactory {
	public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
	}
}
