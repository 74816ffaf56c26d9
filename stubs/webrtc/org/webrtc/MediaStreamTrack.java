// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A local or remote track with an id and an enabled flag. */
public abstract class MediaStreamTrack {
  private final String id;
  private volatile boolean enabled = true;

  MediaStreamTrack(String id) {
    this.id = id;
  }

  public String id() {
    return id;
  }

  public boolean enabled() {
    return enabled;
  }

  public boolean setEnabled(boolean enable) {
    enabled = enable;
    return true;
  }

  public void dispose() {
  }
}
