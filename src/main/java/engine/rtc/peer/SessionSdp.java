/*
 * A local session description as PeerSession reports it, with its type mapped by name from
 * WebRTC's.
 */
package engine.rtc.peer;

public class SessionSdp {
    public Type type;
    public String sdp;

    public SessionSdp(Type type, String sdp) {
        this.type = type;
        this.sdp = sdp;
    }

    public enum Type {
        OFFER, PRANSWER, ANSWER
    }
}
