// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Video encoder factory handed to the PeerConnectionFactory builder (encodes nothing). */
public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
  }
}
