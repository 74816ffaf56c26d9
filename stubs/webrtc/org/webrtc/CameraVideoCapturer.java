// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A camera capturer that opens no camera: start, stop and switch do nothing. */
public class CameraVideoCapturer {
  /** Camera events; never called here. */
  public interface CameraEventsHandler {
  }

  /** Told the outcome of switchCamera; never called here. */
  public interface CameraSwitchHandler {
  }

  CameraVideoCapturer() {
  }

  public void initialize(SurfaceTextureHelper helper, android.content.Context context, CapturerObserver capturerObserver) {
  }

  public void startCapture(int width, int height, int framerate) {
  }

  public void stopCapture() {
  }

  /**
   * Never calls the handler back, unlike WebRTC.
   */
  public void switchCamera(CameraSwitchHandler handler) {
  }

  public void dispose() {
  }
}
