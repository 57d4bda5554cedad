// Stand-in for the Z9 platform's class: whether this runs on macOS.
package z9.macos;

public class MacOS {
    public static boolean isMacOS() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}
