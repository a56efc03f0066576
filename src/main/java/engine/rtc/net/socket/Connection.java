/*
 * Line-based signaling over a socket. The constructor starts a daemon reader thread that wraps
 * each received line in an undecoded Message for the listener, and send() writes one message per
 * line. onClose is always called from the reader thread, once the stream ends or a read fails.
 */
package engine.rtc.net.socket;

import engine.rtc.net.socket.message.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP connection to the signaling server, one message a line. Lines are read on a daemon thread
 * and handed to the listener, which is told when the socket closes.
 */
public class Connection {
    private final PrintWriter writer;

    public Connection(Socket socket, final Listener listener) throws IOException {
        // Autoflush is on, so each println in send() reaches the socket straight away.
        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        listener.onMessage(new Message(line));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached both at end of stream and after an IOException.
                listener.onClose();
            }
        });
        // A daemon thread, so an open connection does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Synchronized so that messages sent from different threads never interleave inside one line.
     */
    public synchronized void send(Message message) {
        writer.println(message);
    }

    public interface Listener {
        void onMessage(Message message);

        void onClose();
    }
}
