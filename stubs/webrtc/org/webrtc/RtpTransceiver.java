// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A transceiver as reported by onTrack. */
public class RtpTransceiver {
  private final RtpReceiver receiver;

  RtpTransceiver(RtpReceiver receiver) {
    this.receiver = receiver;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}
