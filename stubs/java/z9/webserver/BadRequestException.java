// Stand-in for the Z9 platform's class: HTTP 400.
package z9.webserver;

public class BadRequestException extends HttpStatusCodeException {
    public BadRequestException() {
        super(400);
    }

    public BadRequestException(String message) {
        super(400, message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(400, message, cause);
    }

    public BadRequestException(Throwable cause) {
        super(400, String.valueOf(cause), cause);
    }
}
