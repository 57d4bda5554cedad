// Stand-in for the Z9 platform's class: HTTP 401.
package z9.webserver;

public class UnauthorizedException extends HttpStatusCodeException {
    public UnauthorizedException() {
        super(401);
    }
}
