// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A stream as reported by the legacy onAddStream/onRemoveStream callbacks (never reported here). */
public class MediaStream {
}
