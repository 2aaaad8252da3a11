// Stand-in for org.webrtc.RtpReceiver (stream-webrtc-android): only a parameter type of
// PeerConnection.Observer; the data-channel-only session never carries media.
package org.webrtc;

public class RtpReceiver {
}
