// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** An audio track (carries no sound). */
public class AudioTrack extends MediaStreamTrack {
  AudioTrack() {
  }
}
