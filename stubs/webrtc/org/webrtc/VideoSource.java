// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** The source a camera capturer feeds; it receives no frames. */
public class VideoSource {
  VideoSource() {
  }

  public CapturerObserver getCapturerObserver() {
    return new CapturerObserver() {};
  }

  public void dispose() {
  }
}
