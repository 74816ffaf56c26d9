// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** What a capturer feeds; the stand-in feeds nothing. */
public interface CapturerObserver {
}
