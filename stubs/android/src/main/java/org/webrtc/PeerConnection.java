/* Stand-in for the native WebRTC library (org.webrtc), whose Android native code cannot load here: pure Java, called members only. */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A peer connection held in memory: descriptions are made and applied as SDP text, the remote
 * m-sections become receive tracks, and once both sides' descriptions are in the connection is
 * up when the remote side gave ICE credentials, else it fails. Observers are called on the
 * factory's signalling thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }
    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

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
        default void onConnectionChange(PeerConnectionState newState) {}
        default void onTrack(RtpTransceiver transceiver) {}
        default void onRemoveTrack(RtpReceiver receiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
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
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Executor signaling;
    private final Observer observer;
    private final String ufrag = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, RtpTransceiver> received = new LinkedHashMap<>();
    private SessionDescription local;
    private SessionDescription remote;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
    private long connectedAt;

    PeerConnection(Executor signaling, Observer observer) {
        this.signaling = signaling;
        this.observer = observer;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        synchronized (this) {
            RtpTransceiver t = new RtpTransceiver(String.valueOf(transceivers.size()), new RtpSender(track),
                new RtpReceiver("r" + transceivers.size(), null), init.direction);
            transceivers.add(t);
            return t;
        }
    }

    /**
     * In this stub the offer has one audio sendonly section per transceiver, whatever the track's
     * kind or the transceiver's direction, and constraints are ignored; WebRTC's offer follows
     * each transceiver's media and direction.
     */
    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed()) { sdp.onCreateFailure("closed"); return; }
            StringBuilder b = head();
            synchronized (this) {
                for (RtpTransceiver t : transceivers) section(b, "audio", t.getMid(), "sendonly");
            }
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, b.toString()));
        });
    }

    /**
     * The answer here mirrors each remote m-section as recvonly and ignores constraints and local
     * tracks, unlike WebRTC, which answers from the local transceivers.
     */
    public void createAnswer(SdpObserver sdp, MediaConstraints constraints) {
        signaling.execute(() -> {
            SessionDescription offer = remote;
            if (closed() || offer == null || offer.type != SessionDescription.Type.OFFER) {
                sdp.onCreateFailure("no remote offer");
                return;
            }
            StringBuilder b = head();
            for (String[] m : sections(offer.description)) section(b, m[0], m[1], "recvonly");
            sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, b.toString()));
        });
    }

    /**
     * Setting a description here gathers no ICE candidates, so onIceCandidate and
     * onIceGatheringChange are never called, whereas WebRTC starts gathering after
     * setLocalDescription.
     */
    public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
        signaling.execute(() -> {
            if (closed()) { sdp.onSetFailure("closed"); return; }
            local = description;
            signal(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdp.onSetSuccess();
            if (description.type == SessionDescription.Type.ANSWER) connect();
        });
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
        signaling.execute(() -> {
            if (closed()) { sdp.onSetFailure("closed"); return; }
            if (description.type == SessionDescription.Type.ANSWER && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
                sdp.onSetFailure("no local offer");
                return;
            }
            remote = description;
            if (description.type == SessionDescription.Type.OFFER) {
                signal(SignalingState.HAVE_REMOTE_OFFER);
                tracks(description.description);
            } else {
                signal(SignalingState.STABLE);
            }
            sdp.onSetSuccess();
            if (description.type == SessionDescription.Type.ANSWER) connect();
        });
    }

    public SessionDescription getLocalDescription() {
        return local;
    }

    public SessionDescription getRemoteDescription() {
        return remote;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public PeerConnectionState connectionState() {
        return connectionState;
    }

    /**
     * Packet counts here are made up as one per 20 ms since connect, with loss, jitter and freezes
     * fixed at zero; WebRTC reports measured counters.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> {
            long now = System.currentTimeMillis();
            long packets = connectionState == PeerConnectionState.CONNECTED ? (now - connectedAt) / 20 : 0;
            Map<String, RTCStats> stats = new HashMap<>();
            synchronized (this) {
                for (RtpTransceiver t : transceivers) {
                    stats.put("out" + t.getMid(), new RTCStats(now * 1000, "outbound-rtp", "out" + t.getMid(),
                        members("kind", "audio", "mid", t.getMid(), "packetsSent", packets)));
                }
                for (RtpTransceiver t : received.values()) {
                    stats.put("in" + t.getMid(), new RTCStats(now * 1000, "inbound-rtp", "in" + t.getMid(),
                        members("kind", t.getReceiver().track().kind(), "mid", t.getMid(), "packetsReceived", packets,
                            "packetsLost", 0L, "jitter", 0.0, "freezeCount", 0L)));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now * 1000, stats));
        });
    }

    public void close() {
        if (closed()) return;
        signalingState = SignalingState.CLOSED;
        connectionState = PeerConnectionState.CLOSED;
    }

    /**
     * dispose only closes in this stub; WebRTC's dispose also releases the native peer connection.
     */
    public void dispose() {
        close();
    }

    private boolean closed() {
        return signalingState == SignalingState.CLOSED;
    }

    private void signal(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    /**
     * No network is used here: the connection is declared CONNECTED at once when the remote SDP
     * has an ice-ufrag line, else FAILED, where WebRTC runs ICE connectivity checks first.
     */
    private void connect() {
        if (connectionState == PeerConnectionState.CONNECTED) return;
        String far = remote == null ? null : remote.description;
        boolean reachable = far != null && far.contains("a=ice-ufrag:");
        connectionState = PeerConnectionState.CONNECTING;
        observer.onConnectionChange(connectionState);
        connectedAt = System.currentTimeMillis();
        connectionState = reachable ? PeerConnectionState.CONNECTED : PeerConnectionState.FAILED;
        observer.onIceConnectionChange(reachable ? IceConnectionState.CONNECTED : IceConnectionState.FAILED);
        observer.onConnectionChange(connectionState);
    }

    /** Remote offer: one receive track per new m-section, and the ones that went away are removed. */
    private void tracks(String sdp) {
        Map<String, String> now = new LinkedHashMap<>();
        for (String[] m : sections(sdp)) now.put(m[1], m[0]);
        List<RtpTransceiver> added = new ArrayList<>();
        List<RtpTransceiver> gone = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, String> e : now.entrySet()) {
                if (received.containsKey(e.getKey())) continue;
                String id = "r-" + e.getKey();
                MediaStreamTrack track = "video".equals(e.getValue()) ? new VideoTrack(id) : new AudioTrack(id);
                RtpTransceiver t = new RtpTransceiver(e.getKey(), new RtpSender(null), new RtpReceiver(id, track),
                    RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                received.put(e.getKey(), t);
                added.add(t);
            }
            for (String mid : new ArrayList<>(received.keySet())) {
                if (!now.containsKey(mid)) gone.add(received.remove(mid));
            }
        }
        for (RtpTransceiver t : added) observer.onTrack(t);
        for (RtpTransceiver t : gone) observer.onRemoveTrack(t.getReceiver());
        if (connectionState == PeerConnectionState.CONNECTED || sdp.contains("a=ice-ufrag:")) connect();
    }

    private StringBuilder head() {
        return new StringBuilder("v=0\r\no=- ").append(RANDOM.nextInt(Integer.MAX_VALUE))
            .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private void section(StringBuilder b, String kind, String mid, String direction) {
        if ("video".equals(kind)) {
            b.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n");
        } else {
            b.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\n");
        }
        // The ICE password is the ufrag written twice, where WebRTC uses a separate random value.
        b.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(ufrag).append(ufrag).append("\r\n")
            .append("a=mid:").append(mid).append("\r\na=").append(direction).append("\r\n");
        if ("video".equals(kind)) {
            b.append("a=rtpmap:96 VP8/90000\r\n");
        } else {
            b.append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n");
        }
    }

    /** The m-sections of an SDP as {kind, mid}. */
    static List<String[]> sections(String sdp) {
        List<String[]> out = new ArrayList<>();
        String kind = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                int sp = line.indexOf(' ');
                kind = line.substring(2, sp < 0 ? line.length() : sp);
            } else if (line.startsWith("a=mid:") && kind != null) {
                out.add(new String[] {kind, line.substring(6).trim()});
            }
        }
        return out;
    }

    private static Map<String, Object> members(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
