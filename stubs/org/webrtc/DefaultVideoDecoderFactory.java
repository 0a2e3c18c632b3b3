// Stand-in for the WebRTC library's DefaultVideoDecoderFactory: the native codecs cannot run here. No media flows.
package org.webrtc;

public class DefaultVideoDecoderFactory {
	public DefaultVideoDecoderFactory(EglBase.Context context) {
	}
}
