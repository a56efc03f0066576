/*
 * Turns every client, call, DTMF and stats callback into a text event, kept in a list guarded by
 * the object's monitor. await blocks on that monitor and moves a read cursor forward, so a test
 * checks events in arrival order and each event satisfies at most one wait. Outgoing calls come
 * from call() and incoming ones are taken over in onIncomingCall, so the call field holds the
 * latest of either.
 */
package example;

import android.content.Context;

import call.Call;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import signaling.SignalingServer;
import voice.sdk.Client;
import voice.sdk.callback.StatusListener;

/**
 * One user in the example and the tests: a client of the signaling server, and each event of its
 * calls, printed and kept in order.
 */
public class Party implements Client.Listener, Call.CallListener, StatusListener, Call.CallStatsListener {
    public final String name;
    public final Client client = new Client(this);
    public Call call;
    private final List<String> events = new ArrayList<>();
    /**
     * Index of the next event await will look at; it only grows, and saw() ignores it.
     */
    private int read;

    public Party(String name) {
        this.name = name;
    }

    /**
     * Blocks until onConnected records "connected", or throws AssertionError after ten seconds.
     */
    public Party connect(SignalingServer server) throws InterruptedException {
        client.connect("localhost", server.getPort(), name);
        await("connected");
        return this;
    }

    public Call call(Context context, String to, String customData, int timeout) {
        // For example, a call to bob with custom data {"topic": "lunch"} records: calls bob with
        // {"topic": "lunch"}.
        event("calls " + to + (customData == null ? "" : " with " + customData));
        call = new Call(context, client, name, to);
        call.setCallListener(this);
        call.setCustomData(customData);
        call.setTimeout(timeout);
        call.start();
        return call;
    }

    public synchronized void event(String event) {
        System.out.println(name + ": " + event);
        events.add(event);
        // Wakes every thread in await so it can check the new event.
        notifyAll();
    }

    /**
     * Waits up to ten seconds for an event that starts with the given text, past any before it.
     */
    public synchronized void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            while (read < events.size()) {
                // For example, with events connected, calls bob, RINGING and read at 1,
                // await("RINGING") skips calls bob and returns with read at 3.
                if (events.get(read++).startsWith(event)) {
                    return;
                }
            }
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError(name + " did not see " + event);
            }
            // Adds 1 so a remainder of 0 ms does not become wait(0), which would wait with no
            // limit.
            wait(end - System.currentTimeMillis() + 1);
        }
    }

    public synchronized boolean saw(String event) {
        return events.stream().anyMatch(seen -> seen.startsWith(event));
    }

    /**
     * Returns once the client's executor has run everything queued before, with the thread it ran on.
     */
    public Thread sync() throws Exception {
        return client.getExecutor().submit(Thread::currentThread).get();
    }

    @Override
    public void onConnected(Client client) {
        event("connected");
    }

    @Override
    public void onIncomingCall(Call call) {
        // Taking the call over here is what lets a test reach it through call; the event starts
        // with "incoming", the text tests wait for.
        this.call = call;
        call.setCallListener(this);
        event("incoming call from " + call.getFromNumber() + " to " + call.getToNumber() + " with " + call.getCustomData());
    }

    @Override
    public void onSignalingStateChange(Call call, Call.SignalingState state, String reason, int code, String message) {
        // Records only the state name, such as RINGING; reason, code and message are dropped.
        event(state.name());
    }

    @Override
    public void onMediaStateChange(Call call, Call.MediaState state) {
        event("media " + state);
    }

    @Override
    public void onLocalStream(Call call) {
        event("local stream");
    }

    @Override
    public void onRemoteStream(Call call) {
        event("remote stream");
    }

    @Override
    public void onCallInfo(Call call, JSONObject info) {
        event("info " + info);
    }

    @Override
    public void onHandledOnAnotherDevice(Call call, Call.SignalingState state, String description) {
        event("handled on another device");
    }

    @Override
    public void onError(Call call, int code, String description) {
        event("error " + code + " " + description);
    }

    @Override
    public void onSuccess() {
        event("dtmf sent");
    }

    @Override
    public void onError(int code, String message) {
        event("dtmf error " + code + " " + message);
    }

    @Override
    public void onCallStats(Call.CallStats stats) {
        event("stats: " + stats.packetsReceived + " received, " + stats.packetsLost + " lost, jitter " + stats.jitter + ", " + stats.durationMs + " ms");
    }
}
