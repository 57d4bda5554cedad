// Stand-in for the Z9 platform's class: null-safe comparisons and tests.
package z9.util;

import java.util.List;
import java.util.Objects;

public class NullSafe {
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    /** both null, or the same elements in the same order */
    public static boolean contentsEqual(List<?> a, List<?> b) {
        return Objects.equals(a, b);
    }
}
