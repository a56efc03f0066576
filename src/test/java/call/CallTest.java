/*
 * Robolectric tests that drive real Client instances against a local SignalingServer through Party
 * objects, one per user. Each test starts with a fresh server and two connected parties, alice and
 * bob. A test steps a call along by awaiting event names such as RINGING or ANSWERED and by
 * syncing with a party before it asserts. The tests check signaling outcomes, pending SDP and
 * candidate bookkeeping, SharedState.sessionCount, audio routing, and that the executor thread
 * survives calls that have no listener.
 */
package call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import engine.rtc.common.SharedState;
import engine.rtc.net.socket.message.Message;
import example.Party;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import signaling.SignalingServer;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SignalingServer server;
    private Party alice;
    private Party bob;

    @Before
    public void connect() throws Exception {
        // Static fields outlive each test, so they are reset here; otherwise counts from an
        // earlier test would leak into checks such as sessionCount == 2.
        Call.audioFocusHelper = null;
        SharedState.sessionCount = 0;
        server = new SignalingServer(0, new JSONArray("[{\"urls\": \"turn:localhost:3478\", \"username\": \"u\", \"credential\": \"p\"}]"));
        server.start();
        alice = new Party("alice").connect(server);
        bob = new Party("bob").connect(server);
    }

    /**
     * Leaves a call where alice has seen RINGING and bob has handled the incoming call but not
     * answered it.
     */
    private void ring() throws Exception {
        alice.call(context, "bob", null, 0);
        bob.await("incoming");
        bob.call.handleIncomingCall(context, bob.client);
        alice.await("RINGING");
        bob.sync();
    }

    private void connectMedia() throws Exception {
        ring();
        bob.call.answer();
        bob.await("ANSWERED");
        alice.await("ANSWERED");
        // Media has to reach ICE CONNECTED on both sides, not just signaling ANSWERED.
        alice.await("media CONNECTED");
        bob.await("media CONNECTED");
    }

    @Test
    public void start() throws Exception {
        Call call = alice.call(context, "bob", "{\"topic\":1}", 0);
        bob.await("incoming");
        alice.sync();
        assertEquals(call.getCallId(), bob.call.getCallId());
        assertEquals("alice", bob.call.getFromNumber());
        assertEquals("bob", bob.call.getToNumber());
        assertEquals("{\"topic\":1}", bob.call.getCustomData());
    }

    @Test
    public void handleIncomingCallRings() throws Exception {
        ring();
    }

    @Test
    public void answerConnectsBothSides() throws Exception {
        connectMedia();
        bob.sync();
        assertEquals(1000, bob.call.getStatusCode());
    }

    @Test
    public void rejectThenEndSendsNothingMore() throws Exception {
        ring();
        bob.call.reject();
        alice.await("BUSY");
        alice.call.end();
        alice.sync();
        alice.call.sendData(new JSONObject());
        // bob receives the info yet never sees ENDED, which shows that end() after a reject sent
        // no stop.
        bob.await("info");
        assertFalse(bob.saw("ENDED"));
    }

    @Test
    public void end() throws Exception {
        connectMedia();
        // Both sides hold a PeerSession in this one process, so the shared counter reads 2.
        assertEquals(2, SharedState.sessionCount);
        alice.call.end();
        bob.await("ENDED");
        bob.sync();
        // The remote CALL_STOP sets 487, as Client.handle does.
        assertEquals(487, bob.call.getStatusCode());
        bob.call.end();
        alice.call.end();
        bob.sync();
        alice.sync();
        // Each side lowers the shared count once, even bob, whose end() follows a remote stop.
        assertEquals(0, SharedState.sessionCount);
    }

    @Test
    public void dtmf() throws Exception {
        ring();
        alice.call.sendDtmf("1", alice);
        alice.await("dtmf sent");
    }

    @Test
    public void sendData() throws Exception {
        ring();
        alice.call.sendData(new JSONObject("{\"a\":[1]}"));
        bob.await("info {\"a\":[1]}");
    }

    @Test
    public void callStats() throws Exception {
        connectMedia();
        alice.call.requestCallStats(alice);
        alice.await("stats");
    }

    @Test
    public void speakerAndAudioFocus() throws Exception {
        AudioManager audio = context.getSystemService(AudioManager.class);
        alice.call(context, "bob", null, 0);
        alice.await("CALLING");
        // shadowOf reads back what AudioController.start() requested.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        alice.call.setAudioMuted(true);
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        // The speaker is switched on from outside the call; a focus gain must put the call's own
        // route back, which is off for this voice call.
        audio.setSpeakerphoneOn(true);
        Call.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(audio.isSpeakerphoneOn());
        alice.call.end();
        alice.sync();
        // Focus has to be abandoned with the same listener that requested it.
        assertSame(Call.afChangeListener, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // MODE_NORMAL was the mode before start(), and stop() restores it.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void timeoutEndsAnUnansweredCall() throws Exception {
        // With a 1 second timeout and bob never answering, Client's timer ends the call, and bob
        // sees ENDED.
        alice.call(context, "bob", null, 1);
        bob.await("incoming");
        bob.await("ENDED");
    }

    @Test
    public void release2() throws Exception {
        ring();
        Call call = bob.call;
        // The same call id plus device id key that Client uses for pending SDPs and candidates.
        String key = call.getCallId() + call.getDeviceId();
        // bob has not answered, so alice's offer waits in the pending map instead of being
        // applied.
        assertTrue(bob.client.getPendingSdps().containsKey(key));
        call.release2(false);
        // release2(false) drops the session and pending data but keeps the call in callMap; only
        // release2(true) removes it.
        assertEquals(1, SharedState.sessionCount);
        assertFalse(bob.client.getPendingSdps().containsKey(key));
        assertFalse(bob.client.getPendingCandidates().containsKey(key));
        assertFalse(bob.client.getCallMessages().containsKey(call.getCallId()));
        assertNull(call.getPeerSession());
        assertSame(call, bob.client.getCallMap().get(call.getCallId()));
        call.release2(true);
        assertFalse(bob.client.getCallMap().containsKey(call.getCallId()));
    }

    @Test
    public void errors() throws Exception {
        Party carol = new Party("carol");
        carol.call(context, "bob", null, 0);
        // carol never connected, so her call fails with -1.
        carol.await("error -1");
        alice.call(context, "nobody", null, 0);
        // A call to an unknown user gets 404 back in the CALL_START reply, and a later DTMF on
        // that call reports the same code.
        alice.await("error 404");
        alice.call.sendDtmf("1", alice);
        alice.await("dtmf error 404");
    }

    @Test
    public void incomingCallSetup() throws Exception {
        // A hand-made INCOMING_CALL with an empty iceServers list; the test expects no PeerSession
        // after it is handled.
        bob.client.getCallMessages().put("x", new Message("{\"type\": \"INCOMING_CALL\", \"body\": {\"iceServers\": []}}"));
        Call call = new Call(bob.client, "x", "alice", "bob");
        call.handleIncomingCall(context, bob.client);
        bob.sync();
        assertNull(call.getPeerSession());
        // With no listener set, a call handled elsewhere must not throw: a task that throws ends
        // the executor's thread, so the next task would run on another one.
        Thread worker = bob.sync();
        call.setAnsweredOnOtherDevice(true);
        call.handleIncomingCall(context, bob.client);
        assertSame(worker, bob.sync());

        alice.call(context, "bob", null, 0);
        bob.await("incoming");
        alice.call.end();
        bob.await("ENDED");
        // Handling a call that has already ended reports ENDED again and creates no session.
        bob.call.handleIncomingCall(context, bob.client);
        bob.await("ENDED");
        bob.sync();
        assertNull(bob.call.getPeerSession());
    }

    @Test
    public void answeredOnAnotherDevice() throws Exception {
        // A second connection for the same user, so both of bob's devices get the incoming call.
        Party otherBob = new Party("bob").connect(server);
        ring();
        otherBob.await("incoming");
        bob.call.answer();
        // bob's answer sends 200 to the other device, which has not answered, so its Client
        // reports the call as handled on another device.
        otherBob.await("handled on another device");
        otherBob.call.answer();
        // Answering on that device afterwards fails with -2.
        otherBob.await("error -2");
    }

    @Test
    public void endingAnUnansweredIncomingCallDeclinesIt() throws Exception {
        alice.call(context, "bob", null, 0);
        bob.await("incoming");
        bob.call.end();
        // Ending before answering makes alice see BUSY, code 486 in Client.handle, rather than
        // ENDED.
        alice.await("BUSY");
    }

    @Test
    public void answerAppliesQueuedCandidatesOnlyWhileReconnecting() throws Exception {
        ring();
        String key = bob.call.getCallId() + bob.call.getDeviceId();
        bob.call.answer();
        bob.sync();
        // One answer leaves the pending candidate queued; only a second answer while reconnecting
        // drains it.
        assertEquals(1, bob.client.getPendingCandidates().get(key).size());
        bob.call.setReconnecting(true);
        bob.call.answer();
        bob.sync();
        assertTrue(bob.client.getPendingCandidates().get(key).isEmpty());
        // With the queue gone entirely, answering again must still not throw on the executor
        // thread.
        bob.client.getPendingCandidates().remove(key);
        Thread worker = bob.sync();
        bob.call.answer();
        assertSame(worker, bob.sync());
    }
}
