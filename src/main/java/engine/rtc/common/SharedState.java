/*
 * Process-wide static fields that every Client and call reads and writes. callbacks is a
 * concurrent map, so a reply can take its listener out from any thread.
 */
package engine.rtc.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import voice.sdk.callback.StatusListener;

/**
 * State shared by every client and call: the request counter, the number of active peer sessions
 * and the callbacks waiting for a reply, by request ID.
 */
public class SharedState {
    public static final Object lock = new Object();
    public static int requestId;
    /**
     * Incremented when a call's PeerSession is created; the tests expect it to return to 0 once
     * every call is released.
     */
    public static int sessionCount;
    public static final Map<Integer, StatusListener> callbacks = new ConcurrentHashMap<>();
}
