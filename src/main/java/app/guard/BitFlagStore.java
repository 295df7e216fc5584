/*
 * Each flag is 1 shifted left by its ordinal, so STATUS is bit 0 and KEY_VISIBLE is bit 5.
 */
package app.guard;

/**
 * The caller's flag store: each of Constants.Flags is kept as one bit, which the caller reads.
 */
public class BitFlagStore {

    public volatile int bits;

    public synchronized void setFlag(Constants.Flags flag, boolean value) {
        // Synchronized so two writers can't lose each other's read-modify-write; volatile lets
        // isSet read without the lock.
        bits = value ? bits | 1 << flag.ordinal() : bits & ~(1 << flag.ordinal());
    }

    public boolean isSet(Constants.Flags flag) {
        return (bits & 1 << flag.ordinal()) != 0;
    }
}
