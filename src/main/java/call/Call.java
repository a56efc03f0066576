/*
 * Represents one voice or video call and drives its signaling and peer media setup. Outbound calls
 * go through start(), which takes a request id from the shared counter and sends a call-start
 * message. Incoming calls go through handleIncomingCall(), which reports state 180, stores the
 * remote SDP and builds a PeerSession from the message's ICE servers; answer() then applies that
 * stored SDP. The entry points that queue work on the client's executor share the client's maps,
 * keyed by callId or by callId+deviceId, along with the static SharedState counters and one static
 * audio controller. end() and release2() undo this setup, and peerListener relays local SDP and
 * ICE candidates to the server and media state to the CallListener.
 */
package call;

import android.content.Context;
import android.media.AudioManager;

import engine.rtc.common.AudioController;
import engine.rtc.common.SharedState;
import engine.rtc.net.socket.message.Message;
import engine.rtc.net.socket.message.MessageType;
import engine.rtc.peer.Candidate;
import engine.rtc.peer.IceServerConfig;
import engine.rtc.peer.PeerSession;
import engine.rtc.peer.SessionSdp;
import engine.rtc.peer.SignalData;
import engine.support.signaling.call.CallSignaling;

import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

import voice.sdk.Client;
import voice.sdk.callback.StatusListener;
import voice.sdk.exception.SdkException;

public class Call {
    /**
     * Client whose executor, connection and shared maps this call uses; handleIncomingCall
     * replaces it with the client passed in.
     */
    public Client client;
    public boolean videoActive;

    public String callId;
    public String projectId;
    public String clientId;
    public String fromNumber;
    public String toNumber;
    /**
     * Request id assigned by start(); it is sent as the requestId of the call-start message and is
     * the key under which the call is registered in the client's calls-by-request map.
     */
    public int sessionIndex;
    /**
     * Appended to callId to form the key for this call's pending SDP and pending candidates, so
     * "c1" with device "d2" uses key "c1d2".
     */
    public String deviceId;
    public boolean outbound;
    public boolean incoming;
    public boolean video;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    public MediaStream remoteStream;
    public boolean hasRemoteVideo;
    public boolean connected;
    /**
     * Numeric call progress as set in this class: 180 once an incoming call is prepared, 200 on
     * answer, 1000 when ICE connects after 200, and 487 after end(); end() and onIceCandidate
     * branch on it.
     */
    public int statusCode;
    public String ownerId;
    public CallListener callListener;
    public SignalingState signalingState;
    public PeerSession peerSession;
    public boolean reconnecting;
    /**
     * When true, handleIncomingCall and answer() stop early and report to the listener, and end()
     * sends no end or reject signal.
     */
    public boolean answeredOnOtherDevice;
    public Context context;
    public boolean active;
    public String customData;
    public int timeout;
    /**
     * One audio controller shared by every call: start() or answer() creates it only when null,
     * end() always stops and clears it, and release2() does so only for the last session.
     */
    public static AudioController audioFocusHelper;
    /**
     * The timer and its task are only cancelled and cleared in end(), before any other cleanup.
     */
    public Timer timer;
    public TimerTask timerTask;

    /**
     * Static focus listener handed to the shared audio controller; it does nothing once that
     * controller has been cleared to null.
     */
    public static AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (audioFocusHelper == null) return;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                    // focus regained: re-apply the current speaker setting
                    audioFocusHelper.setSpeakerOn(audioFocusHelper.speakerOn);
                    break;
                // Focus loss is ignored, so routing and speaker state stay as they are until focus
                // returns.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
            }
        }
    };

    /**
     * Outbound constructor: the call is not put in the client's call map here because it has no
     * callId yet.
     */
    public Call(Context context, Client client, String from, String to) {
        this.context = context;
        this.client = client;
        this.fromNumber = from;
        this.toNumber = to;
        this.outbound = true;
    }

    /**
     * Incoming constructor: registers the call in the client's call map under callId right away;
     * outbound stays false.
     */
    public Call(Client client, String callId, String from, String to) {
        this.callId = callId;
        this.client = client;
        this.fromNumber = from;
        this.toNumber = to;

        client.getCallMap().put(callId, this);
    }

    /**
     * Runs on the client's executor, so it returns before the call is prepared. A successful run
     * needs the incoming message stored under callId, and it leaves a started PeerSession, which
     * answer() requires.
     */
    public void handleIncomingCall(final Context context, final Client client) {
        this.client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new SdkException("StringeeClient has not been initialized.");
                }

                if (!client.isConnected()) {
                    if (callListener != null) {
                        callListener.onError(Call.this, -1, "StringeeClient has not been connected yet.");
                    }
                    return;
                }

                // 487 is the value end() leaves, so a call ended before this task ran only reports
                // ENDED and does no setup.
                if (statusCode == 487) {
                    signalingState = SignalingState.ENDED;
                    if (callListener != null) {
                        callListener.onSignalingStateChange(Call.this, SignalingState.ENDED, "Ended", -1, "");
                    }
                    return;
                } else if (answeredOnOtherDevice) {
                    if (callListener != null) {
                        getCallListener().onHandledOnAnotherDevice(Call.this, signalingState, "This call is handled from another device.");
                    }
                    return;
                }

                Call.this.context = context;
                Call.this.client = client;
                // Reports 180 for the call before the stored message is read; it is sent even if
                // no message is found below.
                CallSignaling.sendState(Call.this.client, callId, 180);

                // With no stored message for this callId, nothing further happens and peerSession
                // stays null.
                Message incomingCallMessage = Call.this.client.getCallMessages().get(callId);
                if (incomingCallMessage != null) {
                    try {
                        // decode() runs first so that body and the fields read below are filled
                        // in.
                        incomingCallMessage.decode();

                        JSONObject body = incomingCallMessage.body;
                        boolean fromInternal = false;
                        if (body != null) {
                            // getBoolean throws JSONException when the key is absent, which skips
                            // the rest of the setup and leaves no peer session.
                            fromInternal = incomingCallMessage.body.getBoolean("fromInternal");
                        }
                        JSONObject appData = null;
                        if (body != null) {
                            appData = incomingCallMessage.body.optJSONObject("data");
                        }
                        // Each ICE server entry needs urls, username and credential; a missing key
                        // throws and aborts the setup the same way.
                        JSONArray iceServers = (JSONArray) incomingCallMessage.get("iceServers");
                        LinkedList<IceServerConfig> iceServerList = new LinkedList<>();
                        for (int i = 0; i < iceServers.length(); i++) {
                            JSONObject iceServer = iceServers.getJSONObject(i);
                            IceServerConfig iceServerConfig = new IceServerConfig(iceServer.getString("urls"), iceServer.getString("username"), iceServer.getString("credential"));
                            iceServerList.add(iceServerConfig);
                        }

                        // Remote video is expected unless the call came from an internal source.
                        setHasRemoteVideo(!fromInternal);
                        // The remote SDP is parked in the client's pending map before the peer
                        // session exists; answer() picks it up later.
                        onRemoteSdp(appData);

                        Call.this.statusCode = 180;
                        // The peer session is built with this call's peerListener, so its SDP,
                        // candidates and ICE changes come back through that listener.
                        Call.this.peerSession = new PeerSession(Call.this, iceServerList, peerListener);
                        Call.this.peerSession.start(false);
                        // one more active session
                        SharedState.sessionCount++;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Stores the SDP as a string under callId+deviceId, replacing any earlier entry; a null SDP is
     * ignored. Note that a null deviceId yields a key such as "c1null" by string concatenation.
     */
    public void onRemoteSdp(JSONObject remoteSdp) {
        if (remoteSdp != null) {
            client.getPendingSdps().put(callId + deviceId, new SignalData(remoteSdp.toString()));
        }
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Runs on the client's executor and requires handleIncomingCall to have built the peer
     * session; it reports ANSWERED before the remote SDP is applied.
     */
    public void answer() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new SdkException("StringeeClient has not been initialized.");
                }

                if (!client.isConnected()) {
                    if (callListener != null) {
                        callListener.onError(Call.this, -1, "StringeeClient has not been connected yet.");
                    }
                    return;
                }

                if (answeredOnOtherDevice) {
                    if (callListener != null) {
                        callListener.onError(Call.this, -2, "This call is answered from another device.");
                    }
                    return;
                }

                if (peerSession == null) {
                    throw new SdkException("initAnswer method has not been called.");
                }

                // Creates the shared audio controller only when no call has one running;
                // device-change events are ignored.
                if (audioFocusHelper == null) {
                    audioFocusHelper = AudioController.create(context, video);
                    audioFocusHelper.start(new AudioController.Events() {
                        @Override
                        public void onAudioDeviceChanged(AudioController.AudioDevice audioDevice, Set<AudioController.AudioDevice> set) {

                        }
                    }, afChangeListener);
                }

                // Sends 200 and records it; the ICE listener later raises 200 to 1000 once media
                // connects.
                CallSignaling.sendState(client, callId, 200);
                Call.this.statusCode = 200;
                signalingState = SignalingState.ANSWERED;
                if (callListener != null) {
                    callListener.onSignalingStateChange(Call.this, SignalingState.ANSWERED, "Starting", -1, "");
                }

                String pendingKey = callId + deviceId;
                // The stored SDP is removed only after setRemoteDescription returns; if it fails
                // to parse, the entry stays in the map.
                SignalData remoteSdp = client.getPendingSdps().get(pendingKey);
                if (remoteSdp != null) {
                    try {
                        JSONObject sdp = new JSONObject(remoteSdp.data);
                        peerSession.setRemoteDescription(Call.this, sdp);
                        client.getPendingSdps().remove(pendingKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only during a reconnect are queued remote candidates drained, oldest first, and
                // an entry that fails to parse is skipped.
                if (reconnecting) {
                    LinkedBlockingQueue<SignalData> queue = client.getPendingCandidates().get(pendingKey);
                    while (queue != null && !queue.isEmpty()) {
                        SignalData queued = queue.poll();
                        try {
                            JSONObject candidate = new JSONObject(queued.data);
                            peerSession.addRemoteCandidate(candidate);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends 486 at once on the calling thread; statusCode, the maps and the peer session are left
     * unchanged.
     */
    public void reject() {
        if (this.client == null) {
            throw new SdkException("StringeeClient has not been initialized.");
        }

        CallSignaling.sendState(this.client, callId, 486);
    }

    /**
     * Runs on the executor: it cancels the timers, clears map entries, signals the server when
     * needed, then closes the peer session, renderers and audio.
     */
    public void end() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                if (client == null) {
                    throw new SdkException("StringeeClient has not been initialized.");
                }

                // With no callId, the map cleanup and any signaling are skipped.
                if (callId != null) {
                    String pendingKey = callId + deviceId;
                    client.getPendingSdps().remove(pendingKey);
                    client.getPendingCandidates().remove(pendingKey);
                    client.getCallMessages().remove(callId);

                    // No signal is sent when another device handled the call or statusCode is 486,
                    // 603 or 487. Otherwise an outbound call or one at 200 or 1000 gets an end
                    // message, and an unanswered incoming call at 180 is rejected with 486.
                    if (!answeredOnOtherDevice && statusCode != 486 && statusCode != 603 && statusCode != 487) {
                        if (outbound || statusCode == 1000 || statusCode == 200 || statusCode == 487) {
                            CallSignaling.sendEnd(client, callId);
                        } else {
                            CallSignaling.sendState(client, callId, 486);
                        }
                    }
                    client.getCallMap().remove(callId);
                }

                // Marking the call 487 makes a still-queued handleIncomingCall report ENDED
                // instead of setting up.
                statusCode = 487;
                signalingState = SignalingState.ENDED;

                // last is computed before the decrement: with a session count of 1, last is true
                // and the count drops to 0 when a peer session exists.
                boolean last = SharedState.sessionCount <= 1;
                if (peerSession != null) {
                    SharedState.sessionCount--;
                    peerSession.close(last);
                    peerSession = null;
                }

                if (localView != null) {
                    localView.release();
                    localView = null;
                }

                if (remoteView != null) {
                    remoteView.release();
                    remoteView = null;
                }

                // Unlike release2(), the shared audio controller is stopped even if other sessions
                // remain.
                if (audioFocusHelper != null) {
                    audioFocusHelper.stop();
                    audioFocusHelper = null;
                }
            }
        });
    }

    /**
     * Mutes through the peer session; before one exists, the call does nothing.
     */
    public void setMuted(boolean muted) {
        if (peerSession != null) {
            peerSession.setMuted(muted);
        }
    }

    /**
     * Assigns a new request id and registers the callback under it before sending, so a reply
     * carrying that id can find it; the message is sent only when a connection exists.
     */
    public void sendDtmf(String digit, StatusListener callback) {
        if (client == null) {
            throw new SdkException("StringeeClient has not been initialized.");
        }

        int requestId;
        // The increment and write happen under the shared lock so concurrent callers get distinct
        // ids, e.g. 41 becomes 42.
        synchronized (SharedState.lock) {
            requestId = SharedState.requestId + 1;
            SharedState.requestId = requestId;
        }

        SharedState.callbacks.put(requestId, callback);
        Message message = new Message(MessageType.CALL_DTMF);
        message.put("requestId", requestId);
        message.put("callId", this.callId);
        message.put("digits", digit);
        if (this.client.getConnection() != null) {
            this.client.getConnection().send(message);
        }
    }

    public void initRenderer(EglBase.Context eglBaseContext) {

    }

    public void onStreamAdded(MediaStream stream) {

    }

    public void onStreamRemoved(MediaStream stream) {

    }

    /**
     * The listener is assigned by a task on the client's executor, not on the calling thread.
     */
    public void setCallListener(final CallListener callListener) {
        this.client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Call.this.callListener = callListener;
            }
        });
    }

    public boolean isAnsweredOnOtherDevice() {
        return answeredOnOtherDevice;
    }

    public CallListener getCallListener() {
        return callListener;
    }

    /**
     * Sends the JSON object as call info for this callId through the signaling helper.
     */
    public void sendData(JSONObject message) {
        CallSignaling.sendInfo(this.client, message, this.callId);
    }

    public boolean isIncoming() {
        return incoming;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCallId() {
        return callId;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isHasRemoteVideo() {
        return this.hasRemoteVideo;
    }

    public boolean isVideo() {
        return video;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    public String getToNumber() {
        return toNumber;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getProjectId() {
        return projectId;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Forwards the stats listener to the peer session; with no peer session, the listener is never
     * called.
     */
    public void requestCallStats(final CallStatsListener callStatsListener) {
        if (this.peerSession != null) {
            this.peerSession.getStats(callStatsListener);
        }
    }

    public Client getClient() {
        return client;
    }

    public boolean isOutbound() {
        return outbound;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public String getCustomData() {
        return customData;
    }

    public boolean isVideoActive() {
        return videoActive;
    }

    public String getClientId() {
        return clientId;
    }

    public PeerSession getPeerSession() {
        return peerSession;
    }

    public void setPeerSession(PeerSession peerSession) {
        this.peerSession = peerSession;
    }

    public boolean isReconnecting() {
        return reconnecting;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setActive(boolean val) {
        this.active = val;
    }

    /**
     * Also pushes the flag to the peer session when one exists; onAddStream pushes it again when a
     * remote stream arrives.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;

        if (this.peerSession != null) {
            this.peerSession.setConnected(this.connected);
        }
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public void setOutbound(boolean outbound) {
        this.outbound = outbound;
    }

    public void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
    }

    public void setAnsweredOnOtherDevice(boolean answeredOnOtherDevice) {
        this.answeredOnOtherDevice = answeredOnOtherDevice;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSignalingState(SignalingState signalingState) {
        this.signalingState = signalingState;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setHasRemoteVideo(boolean hasRemoteVideo) {
        this.hasRemoteVideo = hasRemoteVideo;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Sets the incoming flag that isIncoming() reports.
     */
    public void setServerCall(boolean serverCall) {
        this.incoming = serverCall;
    }

    public void setVideoActive(boolean videoActive) {
        this.videoActive = videoActive;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Mutes the microphone through the shared audio controller, unlike setMuted, which goes
     * through the peer session.
     */
    public void setAudioMuted(boolean val) {
        if (audioFocusHelper != null) {
            audioFocusHelper.setMicrophoneMute(val);
        }
    }

    /**
     * Runs synchronously. The argument only decides whether the call leaves the client's call map;
     * pending SDP and candidates are removed only when deviceId is non-empty.
     */
    public void release2(boolean lastSession) {
        if (client == null) {
            throw new SdkException("StringeeClient has not been initialized.");
        }

        if (callId != null) {
            if (deviceId != null && deviceId.length() > 0) {
                String pendingKey = callId + deviceId;
                client.getPendingSdps().remove(pendingKey);
                client.getPendingCandidates().remove(pendingKey);
            }
            client.getCallMessages().remove(callId);

            if (lastSession) {
                client.getCallMap().remove(callId);
            }
        }

        // The parameter is overwritten here, so from this point lastSession reflects the shared
        // session count, not the caller's argument.
        lastSession = SharedState.sessionCount <= 1;
        if (peerSession != null) {
            SharedState.sessionCount--;
            peerSession.close(lastSession);

            peerSession = null;
        }

        if (localView != null) {
            localView.release();
            localView = null;
        }

        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }

        // The shared audio controller is stopped only when this was the last session, so other
        // calls keep their audio routing.
        if (lastSession) {
            if (audioFocusHelper != null) {
                audioFocusHelper.stop();
                audioFocusHelper = null;
            }
        }
    }

    /**
     * Runs on the executor: it ensures the audio controller exists, takes a request id and sends
     * the call-start message; callId is set later through setCallId.
     */
    public void start() {
        client.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (client == null) {
                    throw new SdkException("StringeeClient has not been initialized.");
                }

                if (!client.isConnected()) {
                    if (callListener != null) {
                        callListener.onError(Call.this, -1, "StringeeClient has not been connected yet.");
                    }
                    return;
                }

                if (Call.audioFocusHelper == null) {
                    Call.audioFocusHelper = AudioController.create(Call.this.context, video);
                    Call.audioFocusHelper.start(new AudioController.Events() {
                        @Override
                        public void onAudioDeviceChanged(AudioController.AudioDevice audioDevice, Set<AudioController.AudioDevice> set) {

                        }
                    }, afChangeListener);
                }

                // The shared counter is pre-incremented under the lock, so ids never repeat across
                // calls and DTMF requests.
                synchronized (SharedState.lock) {
                    Call.this.sessionIndex = ++SharedState.requestId;
                }
                // Registering under the request id lets the server's reply, which carries that id,
                // be matched back to this call.
                Call.this.client.getCallsByRequest().put(sessionIndex, Call.this);

                Message message = new Message(MessageType.CALL_START);
                message.put("requestId", getSessionIndex());
                message.put("toNumber", getToNumber());
                message.put("fromNumber", getFromNumber());
                message.put("video", video);
                // Custom data is sent only when set, so the message then has no custom key.
                if (getCustomData() != null) {
                    message.put("custom", getCustomData());
                }
                if (client.getConnection() != null) {
                    client.getConnection().send(message);
                }
            }
        });
    }

    /**
     * Callbacks are invoked directly on whichever thread runs the calling code, often the client's
     * executor or the peer session's listener thread.
     */
    public interface CallListener {
        void onSignalingStateChange(Call call, SignalingState callSignalingState, String reason, int sipResponseCode, String sipResponseMessage);

        void onMediaStateChange(Call call, MediaState callMediaState);

        void onLocalStream(Call call);

        void onRemoteStream(Call call);

        void onCallInfo(Call call, JSONObject callInfo);

        void onHandledOnAnotherDevice(Call call, SignalingState state, String description);

        void onError(Call call, int code, String description);
    }

    /**
     * Plain holder filled through the peer session's stats request and delivered to a
     * CallStatsListener.
     */
    public static class CallStats {
        public int packetsLost;
        public int packetsReceived;
        public int jitter;
        public long durationMs;
    }

    public enum SignalingState {
        CALLING(0), RINGING(1), ANSWERED(2), BUSY(3), ENDED(4);

        public final short code;

        private SignalingState(int code) {
            // The numeric code is stored as a short, so CALLING is 0 and ENDED is 4.
            this.code = (short) code;
        }

        public short getCode() {
            return this.code;
        }
    }

    public enum MediaState {
        CONNECTED(0), DISCONNECTED(1);

        public final short code;

        private MediaState(int code) {
            this.code = (short) code;
        }

        public short getCode() {
            return this.code;
        }
    }

    public static interface CallStatsListener {
        void onCallStats(Call.CallStats callStats);
    }

    /**
     * Receives peer session events for this call and turns them into server messages and listener
     * callbacks.
     */
    public PeerSession.Listener peerListener = new PeerSession.Listener() {
        @Override
        public void onAddStream(MediaStream stream) {
            remoteStream = stream;
            if (callListener != null) {
                callListener.onRemoteStream(Call.this);
            }
            // Re-applies the current connected flag to the peer session once the remote stream is
            // available.
            peerSession.setConnected(connected);
        }

        // Sends each local candidate as sdpMid, sdpMLineIndex and candidate text, tagged with a
        // fresh request id from the shared counter.
        @Override
        public void onIceCandidate(Candidate candidate) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdpMid", candidate.sdpMid);
                data.put("sdpMLineIndex", candidate.sdpMLineIndex);
                data.put("candidate", candidate.sdp);

                Message message = new Message(MessageType.CALL_SDP_CANDIDATE);
                message.put("callId", callId);
                synchronized (SharedState.lock) {
                    message.put("requestId", ++SharedState.requestId);
                }
                message.put("type", "candidate");
                message.put("data", data);

                // Below 1000 the candidate is always sent; from 1000 on, it is sent only when the
                // client reports its session ready, so 200 sends and 1000 depends on the client.
                if (Call.this.statusCode < 1000) {
                    client.getConnection().send(message);
                } else if (client.isSessionReady()) {
                    client.getConnection().send(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // CONNECTED raises status 200 to 1000 and reports MediaState.CONNECTED; DISCONNECTED
        // reports MediaState.DISCONNECTED; other states are not reported.
        @Override
        public void onIceConnectionChange(final String data, final PeerSession.Listener.IceConnectionState iceConnectionState) {
            if (iceConnectionState == PeerSession.Listener.IceConnectionState.CONNECTED) {
                if (Call.this.statusCode == 200) {
                    Call.this.setStatusCode(1000);
                }

                if (callListener != null) {
                    callListener.onMediaStateChange(Call.this, MediaState.CONNECTED);
                }
            }

            if (iceConnectionState == PeerSession.Listener.IceConnectionState.DISCONNECTED) {
                if (callListener != null) {
                    callListener.onMediaStateChange(Call.this, MediaState.DISCONNECTED);
                }
            }
        }

        // Sends the local SDP with its type as a lowercase string; a type other than offer, answer
        // or pranswer leaves the type key out.
        @Override
        public void onLocalDescription(final SessionSdp sessionDescription) {
            try {
                JSONObject data = new JSONObject();
                data.put("sdp", sessionDescription.sdp);
                if (sessionDescription.type == SessionSdp.Type.OFFER) {
                    data.put("type", "offer");
                } else if (sessionDescription.type == SessionSdp.Type.ANSWER) {
                    data.put("type", "answer");
                } else if (sessionDescription.type == SessionSdp.Type.PRANSWER) {
                    data.put("type", "pranswer");
                }

                Message message = new Message(MessageType.CALL_SDP_CANDIDATE);
                message.put("callId", callId);
                message.put("data", data);
                synchronized (SharedState.lock) {
                    message.put("requestId", ++SharedState.requestId);
                }
                message.put("type", "sdp");
                client.getConnection().send(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
