/*
 * Builds and sends the per-call messages CALL_CHANGE_STATE, CALL_STOP and CALL_INFO, each carrying
 * the call id. They go out through the client's current Connection; before connect() has opened
 * one, the message is silently dropped.
 */
package engine.support.signaling.call;

import engine.rtc.net.socket.message.Message;
import engine.rtc.net.socket.message.MessageType;

import org.json.JSONObject;

import voice.sdk.Client;

/**
 * The signals one call sends to the server. Each goes out only when the client has a connection.
 */
public class CallSignaling {
    public static void sendState(Client client, String callId, int code) {
        Message message = new Message(MessageType.CALL_CHANGE_STATE);
        message.put("callId", callId);
        // The receiving Client reads this code: for a caller, 180 means ringing, 200 answered and
        // 486 busy.
        message.put("code", code);
        send(client, message);
    }

    public static void sendEnd(Client client, String callId) {
        Message message = new Message(MessageType.CALL_STOP);
        message.put("callId", callId);
        send(client, message);
    }

    public static void sendInfo(Client client, JSONObject info, String callId) {
        Message message = new Message(MessageType.CALL_INFO);
        message.put("callId", callId);
        // The info is nested as a JSON object, and the receiver passes body.info unchanged to
        // onCallInfo.
        message.put("info", info);
        send(client, message);
    }

    private static void send(Client client, Message message) {
        if (client.getConnection() != null) {
            client.getConnection().send(message);
        }
    }
}
