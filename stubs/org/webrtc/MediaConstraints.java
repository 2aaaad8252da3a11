// Stand-in for org.webrtc.MediaConstraints (stream-webrtc-android): the app passes an empty one to
// createAnswer.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
