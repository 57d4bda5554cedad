// Stand-in for the Z9 platform's class: an HTTP status, with optional content, raised or received.
package z9.webserver;

public class HttpStatusCodeException extends Exception {
    private final int statusCode;
    private final String content;

    public HttpStatusCodeException(int statusCode) {
        this(statusCode, null);
    }

    public HttpStatusCodeException(int statusCode, String content) {
        this(statusCode, content, null);
    }

    public HttpStatusCodeException(int statusCode, String content, Throwable cause) {
        super("HTTP " + statusCode + (content == null ? "" : ": " + content), cause);
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContent() {
        return content;
    }
}
