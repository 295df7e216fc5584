/*
 * A checked exception carrying an int code that is fixed at construction; PackageLookup.findPair
 * takes one thrown by hashSignature to mean the hash matches nothing.
 */
package app.guard;

/**
 * An exception that carries a numeric error code beside its message.
 */
public class ErrorCodeException extends Exception {

    public final int errorCode;

    public ErrorCodeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodeException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
