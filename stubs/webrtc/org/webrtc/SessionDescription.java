// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** An SDP offer or answer as text. */
public class SessionDescription {
  /**
   * Lacks WebRTC's PRANSWER and ROLLBACK.
   */
  public enum Type { OFFER, ANSWER }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
