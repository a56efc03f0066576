/*
 * The message names sent and received, matched by exact name in Message.decode().
 */
package engine.rtc.net.socket.message;

public enum MessageType {
    AUTHEN, CALL_START, INCOMING_CALL, CALL_SDP_CANDIDATE, CALL_CHANGE_STATE, CALL_STOP, CALL_INFO, CALL_DTMF
}
