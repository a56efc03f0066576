/*
 * Wraps one WebRTC peer connection per call. start() builds it with the given ICE servers and a
 * local audio track, and on the calling side creates an offer. Remote SDPs and candidates come in
 * through setRemoteDescription and addRemoteCandidate. Local descriptions, local candidates, ICE
 * state changes and the remote stream all flow back through the Listener. start() must run before
 * every other method, because they all use the peer connection it creates.
 */
package engine.rtc.peer;

import call.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * The media of one call: a WebRTC peer connection with a local audio track. All sessions share one
 * factory, made by the first start() and disposed of by the last close().
 */
public class PeerSession {
    /**
     * Static and shared. start() creates it only while it is null; close(true) disposes of it and
     * sets it back to null, so a later start() initializes WebRTC again.
     */
    private static PeerConnectionFactory factory;

    private final Call call;
    private final List<IceServerConfig> iceServers;
    private final Listener listener;
    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;
    private MediaStream remoteStream;
    /**
     * Wall-clock time of the latest CONNECTED ICE state. It stays 0 until then, which getStats
     * reads as no duration yet.
     */
    private long connectedAt;

    public PeerSession(Call call, List<IceServerConfig> iceServers, Listener listener) {
        this.call = call;
        this.iceServers = iceServers;
        this.listener = listener;
    }

    public void start(boolean offer) {
        if (factory == null) {
            // Initialization has to come before the factory builder, and it is done once per
            // factory using the call's Android context.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(call.getContext()).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        for (IceServerConfig server : iceServers) {
            // Each config becomes one IceServer; an empty list leaves the connection with no ICE
            // servers.
            servers.add(PeerConnection.IceServer.builder(server.urls).setUsername(server.username).setPassword(server.credential).createIceServer());
        }
        peerConnection = factory.createPeerConnection(servers, observer);
        localAudioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(new MediaConstraints()));
        // The track is added before createOffer, so that the offer includes an audio section.
        peerConnection.addTrack(localAudioTrack, Collections.singletonList("stream0"));
        // Only the caller makes an offer; the answering side waits for an OFFER in
        // setRemoteDescription.
        if (offer) {
            peerConnection.createOffer(sdpObserver, new MediaConstraints());
        }
    }

    public void setRemoteDescription(Call call, JSONObject sdp) throws JSONException {
        // fromCanonicalForm maps lower-case type text such as "offer" or "answer" to the enum.
        SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(sdp.getString("type"));
        peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(type, sdp.getString("sdp")));
        // On a received OFFER the answer is created at once; sdpObserver then sets it locally and
        // reports it.
        if (type == SessionDescription.Type.OFFER) {
            peerConnection.createAnswer(sdpObserver, new MediaConstraints());
        }
    }

    public void addRemoteCandidate(JSONObject candidate) throws JSONException {
        // The keys match what onIceCandidate reports, except that the candidate line travels under
        // "candidate".
        peerConnection.addIceCandidate(new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")));
    }

    /**
     * Pass last = true only when no other session remains, because the factory disposed of here is
     * shared by all sessions.
     */
    public void close(boolean last) {
        peerConnection.dispose();
        if (last && factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    public void getStats(final Call.CallStatsListener statsListener) {
        peerConnection.getStats(new RTCStatsCollectorCallback() {
            @Override
            public void onStatsDelivered(RTCStatsReport report) {
                // A fresh CallStats starts with defaults; if the report has several inbound-rtp
                // entries, the last one iterated wins.
                Call.CallStats stats = new Call.CallStats();
                for (RTCStats entry : report.getStatsMap().values()) {
                    if (entry.getType().equals("inbound-rtp")) {
                        Map<String, Object> members = entry.getMembers();
                        stats.packetsLost = ((Number) members.get("packetsLost")).intValue();
                        stats.packetsReceived = ((Number) members.get("packetsReceived")).intValue();
                        // The stats report jitter in seconds, so 0.012 becomes 12 ms.
                        stats.jitter = (int) (((Number) members.get("jitter")).doubleValue() * 1000);
                    }
                }
                if (connectedAt > 0) {
                    stats.durationMs = System.currentTimeMillis() - connectedAt;
                }
                // The listener is called even when no inbound-rtp entry was found, with only the
                // defaults and the duration set.
                statsListener.onCallStats(stats);
            }
        });
    }

    /**
     * The remote audio plays only while connected; Call re-applies this to a later stream.
     */
    public void setConnected(boolean connected) {
        // Until onAddStream there is no remote stream, so this does nothing.
        if (remoteStream != null) {
            for (AudioTrack track : remoteStream.audioTracks) {
                track.setEnabled(connected);
            }
        }
    }

    public void setMuted(boolean muted) {
        // Mutes by disabling the local track; the device microphone is AudioController's to set.
        localAudioTrack.setEnabled(!muted);
    }

    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Copied into a plain Candidate so listeners need no WebRTC types.
            listener.onIceCandidate(new Candidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                // Set on every CONNECTED, so after a reconnect the duration counts from the newest
                // connection.
                connectedAt = System.currentTimeMillis();
            }
            // The mapping goes by name, so Listener.IceConnectionState has to keep WebRTC's
            // constant names; a name it lacks makes valueOf throw.
            listener.onIceConnectionChange(state.name(), Listener.IceConnectionState.valueOf(state.name()));
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Kept so that setConnected can switch its audio tracks later.
            remoteStream = stream;
            listener.onAddStream(stream);
        }
    };

    /**
     * A failure leaves the call without media.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The same observer is passed to setLocalDescription, so its empty onSetSuccess serves
            // local and remote sets alike.
            peerConnection.setLocalDescription(this, sdp);
            // Reported as soon as the description is created, without waiting for the local set to
            // finish.
            listener.onLocalDescription(new SessionSdp(SessionSdp.Type.valueOf(sdp.type.name()), sdp.description));
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
        }

        @Override
        public void onSetFailure(String error) {
        }
    };

    public interface Listener {
        void onAddStream(MediaStream stream);

        void onIceCandidate(Candidate candidate);

        void onIceConnectionChange(String state, IceConnectionState iceConnectionState);

        void onLocalDescription(SessionSdp sessionSdp);

        enum IceConnectionState {
            NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
        }
    }
}
