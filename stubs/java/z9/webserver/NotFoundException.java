// Stand-in for the Z9 platform's class: HTTP 404.
package z9.webserver;

public class NotFoundException extends HttpStatusCodeException {
    public NotFoundException() {
        super(404);
    }

    public NotFoundException(String message) {
        super(404, message);
    }
}
