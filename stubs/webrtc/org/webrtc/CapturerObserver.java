// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Told by a capturer when capture starts and stops. */
public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
}
