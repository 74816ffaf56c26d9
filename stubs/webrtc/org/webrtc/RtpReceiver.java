// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** The receiving half of a transceiver, holding the remote track. */
public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) {
    this.track = track;
  }

  public MediaStreamTrack track() {
    return track;
  }
}
