/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package voice.sdk.exception;

public class SdkException extends RuntimeException {
    public SdkException(String message) {
        super(message);
    }
}
