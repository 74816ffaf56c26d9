// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;

/** Creates peer connections, sources and tracks. */
public class PeerConnectionFactory {
  private PeerConnectionFactory() {
  }

  /**
   * Does nothing in this stub, unlike WebRTC, where it loads the native library and must run
   * before any factory is built.
   */
  public static void initialize(InitializationOptions options) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class InitializationOptions {
    private InitializationOptions() {
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private Builder() {
    }

    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory encoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory decoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  /**
   * The configuration is ignored in this stub, unlike WebRTC, which applies its ICE servers and
   * policies.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack();
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack();
  }
}
