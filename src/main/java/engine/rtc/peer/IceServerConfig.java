/*
 * One ICE server entry, read from the iceServers array of a CALL_START reply and turned into a
 * WebRTC IceServer by PeerSession.start().
 */
package engine.rtc.peer;

public class IceServerConfig {
    public String urls;
    public String username;
    public String credential;

    public IceServerConfig(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
