package app.guard;

/**
 * The exception thrown during operation with key.
 */
public class KeyOperationException extends ErrorCodeException {

    /**
     * Codes used by BaseKeyStoreKey are -7772, -7773, -7778 and -7779.
     */
    public KeyOperationException(int errorCode, String message) {
        super(errorCode, message);
    }

    public KeyOperationException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
