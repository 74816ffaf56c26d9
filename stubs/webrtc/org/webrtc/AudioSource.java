// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** The microphone source of an audio track (records nothing). */
public class AudioSource {
  AudioSource() {
  }

  public void dispose() {
  }
}
