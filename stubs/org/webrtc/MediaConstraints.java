// Stand-in for the WebRTC library's MediaConstraints: the app passes empty constraints only.
package org.webrtc;

public class MediaConstraints {
}
