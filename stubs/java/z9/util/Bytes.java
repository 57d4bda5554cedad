// Stand-in for the Z9 platform's class: hex and number conversions of bytes.
package z9.util;

public class Bytes {
    /** lower-case hex of the 8 bytes, two digits a byte, as toHexString(byte[]) */
    public static String toHexString(long value) {
        return String.format("%016x", value);
    }

    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }

    /** lower-case hex, two digits a byte */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(nybbleToHexChar((byte) (b >> 4))).append(nybbleToHexChar(b));
        }
        return sb.toString();
    }

    public static byte[] fromHexString(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /** the low four bits as a lower-case hex digit */
    public static char nybbleToHexChar(byte b) {
        return Character.forDigit(b & 0xF, 16);
    }

    public static int unsignedShortToInt(short s) {
        return s & 0xFFFF;
    }

    /** up to 8 bytes as a number, big-endian unless {@code littleEndian} */
    public static long toLong(byte[] bytes, boolean littleEndian) {
        long result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) | (bytes[littleEndian ? bytes.length - 1 - i : i] & 0xFF);
        }
        return result;
    }
}
