// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A video track that keeps its sinks but delivers no frames. */
public class VideoTrack extends MediaStreamTrack {
  private final Set<VideoSink> sinks = ConcurrentHashMap.newKeySet();

  VideoTrack(String id) {
    super(id);
  }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("sink must not be null");
    sinks.add(sink);
  }

  public void removeSink(VideoSink sink) {
    if (sink != null) sinks.remove(sink);
  }

  @Override
  public void dispose() {
    sinks.clear();
  }
}
