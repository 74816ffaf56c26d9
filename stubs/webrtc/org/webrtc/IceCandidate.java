// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** One ICE candidate line for the m-section identified by sdpMid / sdpMLineIndex. */
public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
