// Stand-in for the Z9 platform's class: a Jetty LoginService that asks its login services in turn; the first that knows the user logs them in.
package z9.webserver;

import java.util.function.Function;

import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.UserIdentity;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

public class ChainedLoginService extends ContainerLifeCycle implements LoginService {
    private final String name;
    private final LoginService[] loginServices;
    private IdentityService identityService;

    public ChainedLoginService(String name, LoginService... loginServices) {
        this.name = name;
        this.loginServices = loginServices;
        for (LoginService loginService : loginServices) {
            addBean(loginService);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UserIdentity login(String username, Object credentials, Request request,
            Function<Boolean, Session> getOrCreateSession) {
        for (LoginService loginService : loginServices) {
            UserIdentity user = loginService.login(username, credentials, request, getOrCreateSession);
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    @Override
    public boolean validate(UserIdentity user) {
        for (LoginService loginService : loginServices) {
            if (loginService.validate(user)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public void setIdentityService(IdentityService identityService) {
        this.identityService = identityService;
        for (LoginService loginService : loginServices) {
            loginService.setIdentityService(identityService);
        }
    }

    @Override
    public void logout(UserIdentity user) {
        for (LoginService loginService : loginServices) {
            loginService.logout(user);
        }
    }
}
