/*
 * Client keeps one per parked SDP and a queue of them per parked candidate stream, keyed by call
 * id plus device id.
 */
package engine.rtc.peer;

/**
 * A remote SDP or candidate kept as JSON text until the call can apply it.
 */
public class SignalData {
    public String data;

    public SignalData(String data) {
        this.data = data;
    }
}
