// Stand-in for the Z9 platform's class: hex conversions.
package z9.util;

public class Bytes {
    public static String toHexString(long value) {
        return Long.toHexString(value);
    }
}
