// Stand-in for the WebRTC Android library: see README.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works from its input, with no media, and calls back at once. With both descriptions set it
 * connects; stats count 20 ms audio packets since then.
 */
public class PeerConnection {
    private final List<IceServer> iceServers;
    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private long connectedAt;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.iceServers = iceServers;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender();
    }

    /**
     * The offer holds only a version line and one audio m-line per added track; the library's
     * offer also carries ICE credentials, fingerprints and codec lines.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (int i = 0; i < localTracks.size(); i++) {
            sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (String line : remoteDescription.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                sdp.append(line).append("\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Makes one relay candidate from each ICE server url's host and port, with no gathering;
        // the library gathers host, server-reflexive and relay candidates over the network.
        for (IceServer server : iceServers) {
            for (String url : server.urls) {
                String[] parts = url.split(":");
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 " + parts[1] + " " + parts[2] + " typ relay"));
            }
        }
        connectWhenBothSet();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        MediaStream stream = new MediaStream();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=audio")) {
                stream.audioTracks.add(new AudioTrack());
            }
        }
        if (!stream.audioTracks.isEmpty()) {
            observer.onAddStream(stream);
        }
        connectWhenBothSet();
    }

    private void connectWhenBothSet() {
        if (localDescription != null && remoteDescription != null && connectedAt == 0) {
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            connectedAt = System.currentTimeMillis();
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new HashMap<>();
        if (connectedAt > 0) {
            Map<String, Object> members = new HashMap<>();
            members.put("packetsLost", 0);
            members.put("packetsReceived", (System.currentTimeMillis() - connectedAt) / 20);
            members.put("jitter", 0.0);
            stats.put("inbound-rtp", new RTCStats("inbound-rtp", members));
        }
        callback.onStatsDelivered(new RTCStatsReport(stats));
    }

    /**
     * Does nothing here; the library's dispose closes the connection and frees its native object.
     */
    public void dispose() {
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    /**
     * The library's Observer declares many more callbacks, such as onSignalingChange and
     * onRenegotiationNeeded.
     */
    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    /**
     * Keeps only the urls: the credentials matter to a real TURN server alone.
     */
    public static class IceServer {
        public final List<String> urls;

        IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static class Builder {
            private final List<String> urls;

            Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                return this;
            }

            public Builder setPassword(String password) {
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }
}
