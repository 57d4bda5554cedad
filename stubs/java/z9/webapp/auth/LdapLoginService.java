// Stand-in for the Z9 platform's class: web logins against the platform's LDAP directory; this stand-in has no directory, so it refuses every login.
package z9.webapp.auth;

import java.util.List;

import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.security.UserPrincipal;

import z9.daemon.Z9DaemonGlobals;

public class LdapLoginService extends AbstractLoginService {
    public LdapLoginService(String realm, Z9DaemonGlobals daemonGlobals, boolean useCache) {
        setName(realm);
    }

    @Override
    protected UserPrincipal loadUserInfo(String username) {
        return null;
    }

    @Override
    protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
        return List.of();
    }
}
