/*
 * A signaling message is built in one of two ways: from a type with an empty body, for sending, or
 * from a received line. For a received line, type and body stay null until decode() parses it.
 * toString() gives the wire form.
 */
package engine.rtc.net.socket.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signaling message, a line of {"type": NAME, "body": {...}} on the wire. A received line is
 * kept as it came until decode() reads it.
 */
public class Message {
    public MessageType type;
    public JSONObject body;
    private String text;

    public Message(MessageType type) {
        this.type = type;
        this.body = new JSONObject();
    }

    public Message(String text) {
        this.text = text;
    }

    public void decode() throws JSONException {
        JSONObject json = new JSONObject(text);
        // The type text must match a MessageType name exactly, for example CALL_STOP.
        type = MessageType.valueOf(json.getString("type"));
        body = json.getJSONObject("body");
    }

    public void put(String key, Object value) {
        try {
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Object get(String key) throws JSONException {
        return body.get(key);
    }

    @Override
    public String toString() {
        // The body's own toString supplies the JSON, so type CALL_STOP with body {"callId":"x"}
        // gives {"type":"CALL_STOP","body":{"callId":"x"}}.
        return "{\"type\":\"" + type + "\",\"body\":" + body + "}";
    }
}
