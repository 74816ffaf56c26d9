// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A local or remote track; enabling or disabling it changes nothing here. */
public abstract class MediaStreamTrack {
  /**
   * Always true; nothing is stored.
   */
  public boolean setEnabled(boolean enable) {
    return true;
  }

  public void dispose() {
  }
}
