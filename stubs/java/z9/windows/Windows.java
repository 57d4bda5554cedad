// Stand-in for the Z9 platform's class: whether this runs on Windows.
package z9.windows;

public class Windows {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
