// Stand-in for the Z9 platform's class: web logins of the web app's users; this stand-in's database holds no web-app users, so it refuses every login.
package z9.webapp.auth;

import java.util.List;
import java.util.Set;

import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.security.UserPrincipal;

import z9.daemon.Z9DaemonGlobals;
import z9.om.cred.priv.AppPrivRole;

public class WebAppLoginService extends AbstractLoginService {
    public WebAppLoginService(String realm, String logPrefix, Z9DaemonGlobals daemonGlobals, boolean useCache,
            Set<AppPrivRole> restrictToAppPrivRoles) {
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
