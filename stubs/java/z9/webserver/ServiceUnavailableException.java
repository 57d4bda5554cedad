// Stand-in for the Z9 platform's class: HTTP 503.
package z9.webserver;

public class ServiceUnavailableException extends HttpStatusCodeException {
    public ServiceUnavailableException(String message) {
        super(503, message);
    }

    public ServiceUnavailableException(Throwable cause) {
        super(503, String.valueOf(cause), cause);
    }
}
