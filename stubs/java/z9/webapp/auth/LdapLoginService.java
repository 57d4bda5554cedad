// Stand-in for the Z9 platform's class: web logins against the platform's LDAP directory; this stand-in has no directory, so its user store is empty and it refuses every login.
package z9.webapp.auth;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;

import z9.daemon.Z9DaemonGlobals;

public class LdapLoginService extends HashLoginService {
    public LdapLoginService(String realm, Z9DaemonGlobals daemonGlobals, boolean useCache) {
        super(realm);
        setUserStore(new UserStore());
    }
}
