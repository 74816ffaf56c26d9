// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Capture surface helper for a camera capturer (holds no surface). */
public class SurfaceTextureHelper {
  private SurfaceTextureHelper() {
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {
  }
}
