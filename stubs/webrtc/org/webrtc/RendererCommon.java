// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Holder of the renderer callback interface. */
public class RendererCommon {
  private RendererCommon() {
  }

  /** Renderer callbacks; never called, since no frames are rendered. */
  public interface RendererEvents {
  }
}
