// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** Constraints for sources and SDP creation; the stand-in has none to apply. */
public class MediaConstraints {
}
