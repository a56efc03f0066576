/*
 * Callback for the outcome of one request, held in SharedState.callbacks until a reply with its
 * requestId arrives.
 */
package voice.sdk.callback;

public interface StatusListener {
    void onSuccess();

    void onError(int code, String message);
}
