// Part of the project's plain stand-in for the WebRTC media engine (no audio or video).
package org.webrtc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A peer connection that negotiates without media: it writes SDP for the tracks added, makes up
 * one loopback host candidate per local m-section, reports a remote video track for each remote
 * m=video section, and reports CONNECTED once both descriptions are set. Callbacks run on the
 * caller's thread, outside this object's lock; none reach the Observer after close().
 */
public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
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
  private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
  private final int basePort = ThreadLocalRandom.current().nextInt(49152, 60000);
  private final List<MediaStreamTrack> tracks = new ArrayList<>();
  private final List<String> streamIds = new ArrayList<>();
  private final List<IceCandidate> remoteCandidates = new ArrayList<>();
  private final Set<String> remoteVideoMids = new HashSet<>();
  private SessionDescription local;
  private SessionDescription remote;
  private int version;
  private int gathered;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public synchronized void addTrack(MediaStreamTrack track, List<String> streams) {
    if (state == PeerConnectionState.CLOSED) throw new IllegalStateException("PeerConnection is closed");
    tracks.add(track);
    streamIds.add(streams == null || streams.isEmpty() ? "-" : streams.get(0));
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    create(sdpObserver, SessionDescription.Type.OFFER);
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    create(sdpObserver, SessionDescription.Type.ANSWER);
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    apply(sdpObserver, sdp, true);
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    apply(sdpObserver, sdp, false);
  }

  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    remoteCandidates.add(candidate);
    return true;
  }

  public void close() {
    synchronized (this) {
      if (state == PeerConnectionState.CLOSED) return;
      state = PeerConnectionState.CLOSED;
    }
    observer.onConnectionChange(PeerConnectionState.CLOSED);
  }

  public void dispose() {
    close();
  }

  private void create(SdpObserver o, SessionDescription.Type type) {
    String error = null;
    String sdp = null;
    synchronized (this) {
      if (state == PeerConnectionState.CLOSED) error = "PeerConnection is closed";
      else if (type == SessionDescription.Type.ANSWER && (remote == null || remote.type != SessionDescription.Type.OFFER)) error = "no remote offer to answer";
      else sdp = writeSdp();
    }
    if (sdp == null) o.onCreateFailure(error);
    else o.onCreateSuccess(new SessionDescription(type, sdp));
  }

  private void apply(SdpObserver o, SessionDescription d, boolean isLocal) {
    List<Runnable> events = new ArrayList<>();
    synchronized (this) {
      String error = null;
      SessionDescription other = isLocal ? remote : local;
      boolean isAnswer = d != null && (d.type == SessionDescription.Type.ANSWER || d.type == SessionDescription.Type.PRANSWER);
      if (state == PeerConnectionState.CLOSED) error = "PeerConnection is closed";
      else if (d == null || d.type == null || d.description == null || d.description.isBlank()) error = "empty session description";
      else if (isAnswer && (other == null || other.type != SessionDescription.Type.OFFER)) error = "no offer to answer";
      if (error != null) {
        String e = error;
        events.add(() -> o.onSetFailure(e));
      } else if (isLocal) {
        local = d;
        events.add(o::onSetSuccess);
        List<String[]> sections = sections(d.description);
        for (int i = gathered; i < sections.size(); i++) {
          IceCandidate c = new IceCandidate(sections.get(i)[1], i,
              "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 " + (basePort + i) + " typ host generation 0");
          notify(events, () -> observer.onIceCandidate(c));
        }
        gathered = Math.max(gathered, sections.size());
      } else {
        remote = d;
        for (String[] s : sections(d.description)) {
          if (!"video".equals(s[0]) || !remoteVideoMids.add(s[1])) continue;
          RtpTransceiver t = new RtpTransceiver(new RtpReceiver(new VideoTrack(s[2] != null ? s[2] : "remote-video-" + s[1])));
          notify(events, () -> observer.onTrack(t));
        }
        events.add(o::onSetSuccess);
      }
      if (error == null && local != null && remote != null && state == PeerConnectionState.NEW) {
        state = PeerConnectionState.CONNECTED;
        notify(events, () -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
      }
    }
    for (Runnable r : events) r.run();
  }

  /** Queues an Observer callback that is dropped if the connection is closed by the time it runs. */
  private void notify(List<Runnable> events, Runnable callback) {
    events.add(() -> {
      if (state != PeerConnectionState.CLOSED) callback.run();
    });
  }

  private String writeSdp() {
    StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    if (!tracks.isEmpty()) {
      b.append("a=group:BUNDLE");
      for (int i = 0; i < tracks.size(); i++) b.append(' ').append(i);
      b.append("\r\n");
    }
    for (int i = 0; i < tracks.size(); i++) {
      boolean video = tracks.get(i) instanceof VideoTrack;
      b.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
          .append("c=IN IP4 0.0.0.0\r\na=mid:").append(i).append("\r\na=sendrecv\r\n")
          .append("a=msid:").append(streamIds.get(i)).append(' ').append(tracks.get(i).id()).append("\r\n")
          .append(video ? "a=rtpmap:96 VP8/90000\r\n" : "a=rtpmap:111 opus/48000/2\r\n");
    }
    return b.toString();
  }

  /** For each m-section of the SDP text: {media kind, mid (its index if absent), msid track id or null}. */
  private static List<String[]> sections(String sdp) {
    List<String[]> out = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        out.add(new String[] {line.substring(2).split(" ")[0], String.valueOf(out.size()), null});
      } else if (!out.isEmpty()) {
        String[] s = out.get(out.size() - 1);
        if (line.startsWith("a=mid:")) s[1] = line.substring(6).trim();
        String[] msid = line.startsWith("a=msid:") ? line.substring(7).trim().split(" ") : new String[0];
        if (msid.length > 1) s[2] = msid[1];
      }
    }
    return out;
  }
}
