// Stand-in for the WebRTC Android library: see README.
package org.webrtc;

public class MediaConstraints {
}
