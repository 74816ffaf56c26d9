// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** The source a camera capturer feeds; it receives no frames. */
public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
  };

  VideoSource() {
  }

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }

  public void dispose() {
  }
}
