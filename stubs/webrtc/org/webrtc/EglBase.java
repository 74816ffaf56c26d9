// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A rendering context holder; there is no EGL here. */
public class EglBase {
  /** The shared context handed to renderers, codecs and texture helpers. */
  public static class Context {
    Context() {
    }
  }

  private final Context context = new Context();

  private EglBase() {
  }

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }
}
