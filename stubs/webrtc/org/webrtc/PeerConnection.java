// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * A peer connection that negotiates without media: it writes offer and answer text with one
 * m-section per track added, reports one loopback host candidate per local m-section once the
 * local description is set, hands over a remote video track when the remote description has
 * video, and reports CONNECTED once both descriptions are set. Callbacks run on the caller's thread.
 */
public class PeerConnection {
  public enum SdpSemantics { UNIFIED_PLAN }
  public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }
  public enum BundlePolicy { MAXBUNDLE }
  public enum RtcpMuxPolicy { REQUIRE }
  public enum PeerConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED }
  /** The states below are never reported here. */
  public enum SignalingState {}
  public enum IceConnectionState {}
  public enum IceGatheringState {}

  /** A TURN or STUN server; the stand-in contacts none. */
  public static class IceServer {
    private IceServer() {
    }

    public static Builder builder(List<String> urls) {
      return new Builder();
    }

    public static class Builder {
      private Builder() {
      }

      public Builder setUsername(String username) {
        return this;
      }

      public Builder setPassword(String password) {
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer();
      }
    }
  }

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics;
    public ContinualGatheringPolicy continualGatheringPolicy;
    public BundlePolicy bundlePolicy;
    public RtcpMuxPolicy rtcpMuxPolicy;

    public RTCConfiguration(List<IceServer> iceServers) {
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
    void onConnectionChange(PeerConnectionState newState);
    void onTrack(RtpTransceiver transceiver);
  }

  private final Observer observer;
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private SessionDescription local;
  private SessionDescription remote;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public void addTrack(MediaStreamTrack track, List<String> streamIds) {
    tracks.add(track);
  }

  public void createOffer(SdpObserver o, MediaConstraints constraints) {
    // Calls back before returning; WebRTC calls back later, on its signaling thread.
    o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
  }

  public void createAnswer(SdpObserver o, MediaConstraints constraints) {
    o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
  }

  public void setLocalDescription(SdpObserver o, SessionDescription d) {
    local = d;
    o.onSetSuccess();
    int mid = 0;
    for (String line : d.description.split("\r?\n")) {
      if (!line.startsWith("m=")) continue;
      // Candidates arrive synchronously, after onSetSuccess; WebRTC gathers them later.
      observer.onIceCandidate(new IceCandidate(String.valueOf(mid), mid,
          "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + mid) + " typ host"));
      mid++;
    }
    if (remote != null) observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  public void setRemoteDescription(SdpObserver o, SessionDescription d) {
    remote = d;
    // Only video gets onTrack here; WebRTC also reports remote audio tracks.
    if (d.description.contains("m=video")) observer.onTrack(new RtpTransceiver(new RtpReceiver(new VideoTrack())));
    o.onSetSuccess();
    if (local != null) observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    // Always true; WebRTC can reject a candidate.
    return true;
  }

  public void close() {
  }

  public void dispose() {
  }

  /** Session text with one m-section per track added. */
  private String sdp() {
    StringBuilder b = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int i = 0; i < tracks.size(); i++) {
      b.append(tracks.get(i) instanceof VideoTrack ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
          .append("a=mid:").append(i).append("\r\n");
    }
    return b.toString();
  }
}
