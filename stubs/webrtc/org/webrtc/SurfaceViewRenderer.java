// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import android.content.Context;
import android.view.View;

/** A plain view standing in for the video renderer; it draws nothing. */
public class SurfaceViewRenderer extends View implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
  }

  public void setMirror(boolean mirror) {
  }

  public void release() {
  }
}
