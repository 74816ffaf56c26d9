// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

/** A data channel as reported by onDataChannel (never reported here). */
public class DataChannel {
}
