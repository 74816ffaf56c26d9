// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc.audio;

import android.content.Context;

/** Audio device module that opens no microphone or speaker. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
  private JavaAudioDeviceModule() {
  }

  public static Builder builder(Context context) {
    return new Builder();
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
      return this;
    }

    public Builder setUseHardwareNoiseSuppressor(boolean use) {
      return this;
    }

    public AudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }
}
