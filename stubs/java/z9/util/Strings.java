// Stand-in for the Z9 platform's class: string padding.
package z9.util;

public class Strings {
    public static String leftZeroPad(String s, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; ++i) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    public static String leftZeroPad(int value, int length) {
        return leftZeroPad(Integer.toString(value), length);
    }
}
