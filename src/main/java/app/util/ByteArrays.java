/*
 * One static helper that zeroes a byte array in place; a null array throws.
 */
package app.util;

import java.util.Arrays;

public final class ByteArrays {

    /**
     * Overwrites every byte with zero.
     */
    public static void wipe(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }
}
