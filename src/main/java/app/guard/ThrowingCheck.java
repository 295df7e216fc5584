/*
 * One boolean check whose failure arrives as a KeyOperationException rather than as false.
 */
package app.guard;

/**
 * A key check whose failure is a KeyOperationException.
 */
public interface ThrowingCheck {
    boolean check() throws KeyOperationException;
}
