// Stand-in for the WebRTC library's DataChannel: the native engine cannot run here and never opens one.
package org.webrtc;

public class DataChannel {
	DataChannel() {}

	public void close() {
	}
}
