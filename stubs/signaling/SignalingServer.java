// Stand-in for the signaling server that the library's clients connect to (see README): it keeps
// users by their AUTHEN userId, gives each connection a deviceId and relays calls between them.
package signaling;

import engine.rtc.net.socket.Connection;
import engine.rtc.net.socket.message.Message;
import engine.rtc.net.socket.message.MessageType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalingServer {
    private final ServerSocket serverSocket;
    private final JSONArray iceServers;
    private final Map<String, List<Device>> users = new HashMap<>();
    private final Map<String, ServerCall> calls = new HashMap<>();
    private int lastId;

    /**
     * Listens on this machine only; 0 picks a free port.
     */
    public SignalingServer(int port, JSONArray iceServers) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.iceServers = iceServers;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        new Device(serverSocket.accept());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void handle(Device from, Message message) throws JSONException {
        JSONObject body = message.body;
        ServerCall call = calls.get(body.optString("callId"));
        Message reply = new Message(message.type);
        switch (message.type) {
            case AUTHEN:
                from.userId = body.getString("userId");
                users.putIfAbsent(from.userId, new ArrayList<Device>());
                users.get(from.userId).add(from);
                reply.put("r", 0);
                from.connection.send(reply);
                break;
            case CALL_START:
                reply.put("requestId", body.get("requestId"));
                List<Device> callees = users.get(body.getString("toNumber"));
                if (callees == null || callees.isEmpty()) {
                    reply.put("r", 404);
                    reply.put("message", body.getString("toNumber") + " has no connected device");
                } else {
                    call = new ServerCall(from, new ArrayList<>(callees));
                    String callId = "call" + ++lastId;
                    calls.put(callId, call);
                    call.incoming.body = new JSONObject(body, new String[] {"video", "custom"});
                    call.incoming.put("from", body.getString("fromNumber"));
                    call.incoming.put("to", body.getString("toNumber"));
                    call.incoming.put("fromInternal", !body.getBoolean("video"));
                    call.incoming.put("deviceId", from.id);
                    call.incoming.put("callId", callId);
                    call.incoming.put("iceServers", iceServers);
                    reply.put("r", 0);
                    reply.put("callId", callId);
                    reply.put("iceServers", iceServers);
                }
                from.connection.send(reply);
                break;
            case CALL_SDP_CANDIDATE:
                if (call != null && from == call.caller && call.incoming != null && body.getString("type").equals("sdp")) {
                    call.incoming.put("data", body.get("data"));
                    send(call.callees, call.incoming, null);
                    call.incoming = null;
                } else if (call != null) {
                    message.put("deviceId", from.id);
                    send(call.otherSide(from), message, null);
                }
                break;
            case CALL_CHANGE_STATE:
                if (call != null) {
                    message.put("deviceId", from.id);
                    send(call.devices(), message, null);
                }
                break;
            case CALL_STOP:
                if (call != null) {
                    calls.remove(body.getString("callId"));
                    send(call.devices(), message, from);
                }
                break;
            case CALL_INFO:
                if (call != null) {
                    send(call.otherSide(from), message, null);
                }
                break;
            case CALL_DTMF:
                reply.put("requestId", body.get("requestId"));
                boolean inCall = call != null && call.devices().contains(from);
                reply.put("r", inCall ? 0 : 404);
                if (!inCall) {
                    reply.put("message", "Not in call " + body.optString("callId"));
                }
                from.connection.send(reply);
                break;
        }
    }

    private static void send(List<Device> devices, Message message, Device except) {
        for (Device device : devices) {
            if (device != except) {
                device.connection.send(message);
            }
        }
    }

    /**
     * One connection. The server handles one message at a time.
     */
    private class Device implements Connection.Listener {
        final String id;
        final Connection connection;
        String userId;

        Device(Socket socket) throws IOException {
            synchronized (SignalingServer.this) {
                id = "device" + ++lastId;
                connection = new Connection(socket, this);
            }
        }

        @Override
        public void onMessage(Message message) {
            synchronized (SignalingServer.this) {
                try {
                    message.decode();
                    handle(this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClose() {
            synchronized (SignalingServer.this) {
                if (userId != null) {
                    users.get(userId).remove(this);
                }
            }
        }
    }

    /**
     * The INCOMING_CALL waits for the caller's offer.
     */
    private static class ServerCall {
        final Device caller;
        final List<Device> callees;
        Message incoming = new Message(MessageType.INCOMING_CALL);

        ServerCall(Device caller, List<Device> callees) {
            this.caller = caller;
            this.callees = callees;
        }

        List<Device> devices() {
            List<Device> devices = new ArrayList<>(callees);
            devices.add(caller);
            return devices;
        }

        List<Device> otherSide(Device from) {
            return from == caller ? callees : List.of(caller);
        }
    }
}
