package app.guard;

/**
 * The class for holding placeholder constants
 */
public final class PlaceholderConstants {
    /**
     * The value is null, so every user must handle null.
     */
    public static final String PLACEHOLDER = null;
}
