// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import android.content.Context;
import java.util.Arrays;

/** A camera capturer that opens no camera: it reports start/stop to its observer and can switch device names. */
public class CameraVideoCapturer {
  /** Camera events; never called here. */
  public interface CameraEventsHandler {
  }

  /** Told the outcome of switchCamera. */
  public interface CameraSwitchHandler {
    void onCameraSwitchDone(boolean isFrontCamera);
    void onCameraSwitchError(String errorDescription);
  }

  private final Camera2Enumerator enumerator;
  private String deviceName;
  private CapturerObserver observer;
  private boolean capturing;

  CameraVideoCapturer(Camera2Enumerator enumerator, String deviceName) {
    this.enumerator = enumerator;
    this.deviceName = deviceName;
  }

  public synchronized void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
    observer = capturerObserver;
  }

  public synchronized void startCapture(int width, int height, int framerate) {
    if (capturing) return;
    capturing = true;
    if (observer != null) observer.onCapturerStarted(true);
  }

  public synchronized void stopCapture() {
    if (!capturing) return;
    capturing = false;
    if (observer != null) observer.onCapturerStopped();
  }

  public void switchCamera(CameraSwitchHandler handler) {
    String[] names = enumerator.getDeviceNames();
    if (names.length < 2) {
      if (handler != null) handler.onCameraSwitchError("No camera to switch to");
      return;
    }
    String next;
    synchronized (this) {
      next = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
      deviceName = next;
    }
    if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(next));
  }

  public void dispose() {
    stopCapture();
  }
}
