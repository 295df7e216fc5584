/*
 * Holds one enum whose ordinals BitFlagStore uses as bit positions, so reordering or inserting
 * values moves the bits of the existing flags.
 */
package app.guard;

public final class Constants {

    /**
     * Every flag the checks write into the BitFlagStore; each one is the bit at its ordinal.
     */
    public enum Flags {
        STATUS, CHECK_FAILED, DEBUG_ALLOWED, EMULATOR_ALLOWED, KEY_ENABLED, KEY_VISIBLE
    }
}
