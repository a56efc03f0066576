/*
 * Connects one user to the signaling server and routes its messages to calls. connect() opens the
 * socket and sends AUTHEN. Every received line is queued onto the single-thread executor and
 * handled there by handle(), which dispatches by type: auth replies, DTMF replies for SharedState
 * callbacks, CALL_START replies that create an outgoing call's PeerSession, incoming calls, and
 * per-call SDP, state, stop and info messages. Remote SDPs and candidates that arrive before their
 * call can take them wait in the pending maps until the call applies them.
 */
package voice.sdk;

import call.Call;

import engine.rtc.common.SharedState;
import engine.rtc.net.socket.Connection;
import engine.rtc.net.socket.message.Message;
import engine.rtc.net.socket.message.MessageType;
import engine.rtc.peer.IceServerConfig;
import engine.rtc.peer.PeerSession;
import engine.rtc.peer.SignalData;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import voice.sdk.callback.StatusListener;

/**
 * One user's connection to the signaling server and the calls on it. Every action and every
 * received message runs on the one-thread executor, in order.
 */
public class Client {
    private final Listener listener;
    /**
     * A single thread, so connect(), every handled message and the close handling run one at a
     * time, in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Connection connection;
    private boolean connected;
    private boolean sessionReady;
    /**
     * Keyed by server call id; an outgoing call enters only after a successful CALL_START reply.
     */
    private final Map<String, Call> callMap = new ConcurrentHashMap<>();
    /**
     * Outgoing calls waiting for their CALL_START reply, keyed by request id; onCallStart removes
     * the entry whether the reply succeeds or fails.
     */
    private final Map<Integer, Call> callsByRequest = new ConcurrentHashMap<>();
    private final Map<String, Message> callMessages = new ConcurrentHashMap<>();
    /**
     * Holds only the latest SDP per key; a second one replaces the first.
     */
    private final Map<String, SignalData> pendingSdps = new ConcurrentHashMap<>();
    /**
     * Candidates queue per key in arrival order; computeIfAbsent creates the queue on the first
     * one.
     */
    private final Map<String, LinkedBlockingQueue<SignalData>> pendingCandidates = new ConcurrentHashMap<>();

    public Client(Listener listener) {
        this.listener = listener;
    }

    /**
     * Connected from the moment the socket opens until it closes; the session is ready once the
     * server accepts the AUTHEN.
     */
    public void connect(final String host, final int port, final String userId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The socket connects synchronously on the executor thread, so no received
                    // message is handled until this task has finished and connected is true.
                    connection = new Connection(new Socket(host, port), new Connection.Listener() {
                        @Override
                        public void onMessage(final Message message) {
                            // The reader thread only queues the message; decoding and handling
                            // happen on the executor, in arrival order.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        handle(message);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onClose() {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Both flags drop together, so a new AUTHEN success is needed
                                    // before the session counts as ready again.
                                    connected = false;
                                    sessionReady = false;
                                }
                            });
                        }
                    });
                    connected = true;
                    Message message = new Message(MessageType.AUTHEN);
                    message.put("userId", userId);
                    connection.send(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * What the client does with each message the server sends.
     */
    private void handle(Message message) throws JSONException {
        message.decode();
        MessageType type = message.type;
        JSONObject body = message.body;
        if (type == MessageType.AUTHEN) {
            // Only an r of 0 marks the session ready and calls onConnected; any other value is
            // ignored without a callback.
            if (body.getInt("r") == 0) {
                sessionReady = true;
                listener.onConnected(this);
            }
            return;
        }
        if (type == MessageType.CALL_DTMF) {
            // The callback is removed whether or not the reply reports success, so each requestId
            // is answered at most once; a reply for an unknown requestId is dropped.
            StatusListener callback = SharedState.callbacks.remove(body.getInt("requestId"));
            if (callback != null && body.getInt("r") == 0) {
                callback.onSuccess();
            } else if (callback != null) {
                callback.onError(body.getInt("r"), body.getString("message"));
            }
            return;
        }
        if (type == MessageType.CALL_START) {
            onCallStart(body);
            return;
        }
        // Every remaining type must carry callId; without one, getString throws a JSONException,
        // which the queued runnable catches and prints.
        String callId = body.getString("callId");
        if (type == MessageType.INCOMING_CALL) {
            // The Call is created here but not added to callMap, so SDP and state messages that
            // come before the call is handled see call == null.
            callMessages.put(callId, message);
            Call call = new Call(this, callId, body.getString("from"), body.getString("to"));
            call.setServerCall(true);
            call.setVideo(body.getBoolean("video"));
            call.setCustomData(body.optString("custom", null));
            call.setDeviceId(body.getString("deviceId"));
            listener.onIncomingCall(call);
            return;
        }
        Call call = callMap.get(callId);
        if (type == MessageType.CALL_SDP_CANDIDATE) {
            // Call id c1 and device id d2 give the key c1d2, the same key a call builds later from
            // its own call id and device id.
            String key = callId + body.getString("deviceId");
            JSONObject data = body.getJSONObject("data");
            boolean sdp = body.getString("type").equals("sdp");
            // Applied at once for outgoing calls, whose PeerSession exists from CALL_START, and
            // for incoming calls only once they are ANSWERED; otherwise the data waits in the
            // pending maps.
            if (call != null && (call.isOutbound() || call.signalingState == Call.SignalingState.ANSWERED)) {
                if (sdp) {
                    call.getPeerSession().setRemoteDescription(call, data);
                } else {
                    call.getPeerSession().addRemoteCandidate(data);
                }
            } else if (sdp) {
                pendingSdps.put(key, new SignalData(data.toString()));
            } else {
                pendingCandidates.computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).add(new SignalData(data.toString()));
            }
            return;
        }
        // State, stop and info messages for an unknown call id are ignored.
        if (call == null) {
            return;
        }
        Call.CallListener callListener = call.getCallListener();
        if (type == MessageType.CALL_CHANGE_STATE) {
            int code = body.getInt("code");
            if (call.isOutbound()) {
                call.setStatusCode(code);
                // Only 180, 200 and 486 change the caller's state. A 183, for example, still
                // updates the status code but returns without notifying anyone.
                Call.SignalingState state = code == 180 ? Call.SignalingState.RINGING : code == 200 ? Call.SignalingState.ANSWERED : code == 486 ? Call.SignalingState.BUSY : null;
                if (state == null) {
                    return;
                }
                if (code == 200) {
                    call.setConnected(true);
                }
                call.setSignalingState(state);
                if (callListener != null) {
                    callListener.onSignalingStateChange(call, state, state.name(), code, "");
                }
            } else if (code == 200 && call.signalingState == Call.SignalingState.ANSWERED) {
                call.setConnected(true);
            } else if (code == 200) {
                call.setAnsweredOnOtherDevice(true);
                if (callListener != null) {
                    callListener.onHandledOnAnotherDevice(call, call.signalingState, "Answered on another device");
                }
            }
        } else if (type == MessageType.CALL_STOP) {
            // 487 is stored as the status code of a call the other side ended; the tests check for
            // it after the caller hangs up.
            call.setStatusCode(487);
            call.setSignalingState(Call.SignalingState.ENDED);
            if (callListener != null) {
                callListener.onSignalingStateChange(call, Call.SignalingState.ENDED, "Ended", -1, "");
            }
        } else if (type == MessageType.CALL_INFO && callListener != null) {
            callListener.onCallInfo(call, body.getJSONObject("info"));
        }
    }

    private void onCallStart(JSONObject body) throws JSONException {
        // Because the entry is removed here, a second reply with the same requestId finds no call
        // and is ignored.
        final Call call = callsByRequest.remove(body.getInt("requestId"));
        if (call == null) {
            return;
        }
        int r = body.getInt("r");
        // A non-zero r reports onError with the server's message, and this reply neither adds the
        // call to callMap nor gives it a PeerSession.
        if (r != 0) {
            if (call.getCallListener() != null) {
                call.getCallListener().onError(call, r, body.getString("message"));
            }
            return;
        }
        call.setCallId(body.getString("callId"));
        // Registered under the server-assigned id before the PeerSession starts, so SDPs and
        // candidates for it are applied directly.
        callMap.put(call.getCallId(), call);
        call.setSignalingState(Call.SignalingState.CALLING);
        if (call.getCallListener() != null) {
            call.getCallListener().onSignalingStateChange(call, Call.SignalingState.CALLING, "Calling", -1, "");
        }
        JSONArray iceServers = body.getJSONArray("iceServers");
        LinkedList<IceServerConfig> iceServerList = new LinkedList<>();
        for (int i = 0; i < iceServers.length(); i++) {
            JSONObject server = iceServers.getJSONObject(i);
            // Each entry must carry urls, username and credential as strings; otherwise getString
            // throws a JSONException.
            iceServerList.add(new IceServerConfig(server.getString("urls"), server.getString("username"), server.getString("credential")));
        }
        PeerSession peerSession = new PeerSession(call, iceServerList, call.peerListener);
        call.setPeerSession(peerSession);
        SharedState.sessionCount++;
        peerSession.start(true);
        // A timeout of 0 or less means no timer; a timeout of 30 schedules the check 30000 ms
        // later.
        if (call.getTimeout() > 0) {
            // A daemon timer, so a pending timeout does not keep the JVM alive.
            call.timer = new Timer(true);
            call.timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread; a call that has been answered by then is left
                    // alone, and any other state ends it.
                    if (call.signalingState != Call.SignalingState.ANSWERED) {
                        call.end();
                    }
                }
            };
            call.timer.schedule(call.timerTask, call.getTimeout() * 1000L);
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isSessionReady() {
        return sessionReady;
    }

    /**
     * The maps are returned as the fields themselves, so Call and the tests change the client's
     * own state through them.
     */
    public Map<String, Call> getCallMap() {
        return callMap;
    }

    public Map<Integer, Call> getCallsByRequest() {
        return callsByRequest;
    }

    public Map<String, Message> getCallMessages() {
        return callMessages;
    }

    public Map<String, SignalData> getPendingSdps() {
        return pendingSdps;
    }

    public Map<String, LinkedBlockingQueue<SignalData>> getPendingCandidates() {
        return pendingCandidates;
    }

    public interface Listener {
        void onConnected(Client client);

        void onIncomingCall(Call call);
    }
}
