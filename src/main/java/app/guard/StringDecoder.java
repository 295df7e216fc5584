/*
 * Parses two characters per byte: an odd length drops the last character, and a pair that isn't
 * hex throws NumberFormatException.
 */
package app.guard;

/**
 * Gives back the project's hidden strings. The key is not part of this project, so nothing is
 * decoded: every call returns the text in the hidden form the source writes it. hexToBytes and
 * unpack parse hex; xorDecode and unwrap give bytes back as upper-case hex, so decode(s),
 * xorDecode(hexToBytes(s)) and unwrap(unpack(s)) are all s.
 */
public final class StringDecoder {

    public static String decode(String hidden) {
        return hidden;
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The radix-16 parse gives 0 to 255, and the cast keeps the low 8 bits, so "FF"
            // becomes -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String xorDecode(byte[] hidden) {
        StringBuilder hex = new StringBuilder();
        for (byte b : hidden) {
            // %02X pads to two upper-case digits, and a negative byte prints unsigned: -1 gives FF
            // and 10 gives 0A.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    public static byte[] unpack(String hex) {
        return hexToBytes(hex);
    }

    public static String unwrap(byte[] hidden) {
        return xorDecode(hidden);
    }
}
