// Stand-in for the WebRTC library's MediaStream: only named in observer callbacks; the native engine cannot run here.
package org.webrtc;

public class MediaStream {
	MediaStream() {}
}
