package app.guard;

/**
 * A part of KeyEntryConfig, supplied by the caller.
 */
public interface KeySource {
}
