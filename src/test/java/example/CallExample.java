/*
 * Scripts one call as a chain of steps, each waiting for the other party's event before going on,
 * so a missing event fails the test within ten seconds.
 */
package example;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signaling.SignalingServer;

/**
 * alice calls bob through the signaling server stand-in on this machine, and each event is printed
 * as it comes. Robolectric is the Android host that gives the calls a Context.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {
    @Test
    public void call() throws Exception {
        // Port 0 lets the server pick a free port; the single TURN entry is the ICE server list
        // the server hands out with each call.
        SignalingServer server = new SignalingServer(0, new JSONArray("[{\"urls\": \"turn:localhost:3478\", \"username\": \"user\", \"credential\": \"secret\"}]"));
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        Party alice = new Party("alice").connect(server);
        Party bob = new Party("bob").connect(server);

        alice.call(context, "bob", "{\"topic\": \"lunch\"}", 0);
        // bob.call is set only once onIncomingCall fires, so this wait must come before bob uses
        // it.
        bob.await("incoming");
        bob.event("handles the incoming call");
        bob.call.handleIncomingCall(context, bob.client);
        alice.await("RINGING");
        bob.event("answers");
        bob.call.answer();
        // await consumes every event up to its match, so each side expects ANSWERED before media
        // CONNECTED.
        alice.await("ANSWERED");
        alice.await("media CONNECTED");
        bob.await("ANSWERED");
        bob.await("media CONNECTED");

        alice.event("sends DTMF 1");
        alice.call.sendDtmf("1", alice);
        alice.await("dtmf");
        alice.event("sends info");
        alice.call.sendData(new JSONObject("{\"note\": \"hello\"}"));
        bob.await("info");
        alice.call.requestCallStats(alice);
        alice.await("stats");

        alice.event("ends the call");
        alice.call.end();
        bob.await("ENDED");
    }
}
