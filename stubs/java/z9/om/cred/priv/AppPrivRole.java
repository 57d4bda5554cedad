// Stand-in for the Z9 platform's class: the roles of web-app users; ANY: whichever role a user has.
package z9.om.cred.priv;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum AppPrivRole {
    ;

    public static final Set<AppPrivRole> ANY = Collections.unmodifiableSet(EnumSet.allOf(AppPrivRole.class));
}
