/*
 * One local ICE candidate as PeerSession hands it to its listener: media id, media line index and
 * candidate line.
 */
package engine.rtc.peer;

public class Candidate {
    public String sdpMid;
    public int sdpMLineIndex;
    public String sdp;

    public Candidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
