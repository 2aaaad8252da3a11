// Stand-in for org.webrtc.SdpObserver (stream-webrtc-android): the results of creating and applying
// session descriptions.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
