// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc.audio;

/** The audio device module handed to the PeerConnectionFactory builder. */
public interface AudioDeviceModule {
}
