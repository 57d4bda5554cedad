// Stand-in for the Z9 platform's class: what a platform's credential readers can do (nothing here reads it).
package z9.platform;

import java.util.Set;

public class CredCapabilities {
    public CredCapabilities(Set<?> readerCommTypes, Set<?> readerTamperTypes, Set<?> readerLedTypes, boolean b1, boolean b2,
            boolean b3, boolean b4, boolean b5, boolean b6, int n, Object o1, Object o2, Object o3) {
    }
}
