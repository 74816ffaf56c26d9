// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the device's cameras through the camera2 CameraManager. */
public class Camera2Enumerator {
  private final Context context;

  public Camera2Enumerator(Context context) {
    this.context = context;
  }

  public String[] getDeviceNames() {
    try {
      return manager().getCameraIdList();
    } catch (Exception e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = manager().getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Ignores both arguments; unlike WebRTC's, the capturer opens no camera.
   */
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer();
  }

  private CameraManager manager() {
    return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }
}
