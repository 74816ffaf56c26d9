// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Something video frames can be delivered to; the stand-in delivers no frames. */
public interface VideoSink {
}
