// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Video decoder factory handed to the PeerConnectionFactory builder (decodes nothing). */
public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
  }
}
