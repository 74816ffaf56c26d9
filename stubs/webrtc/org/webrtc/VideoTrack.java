// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A video track (carries no frames). */
public class VideoTrack extends MediaStreamTrack {
  VideoTrack() {
  }

  public void addSink(VideoSink sink) {
  }

  public void removeSink(VideoSink sink) {
  }
}
