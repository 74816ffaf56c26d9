// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Receives the outcome of creating or applying a session description. */
public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
