// Stand-in for the Z9 platform's class: a response body stream with its content length (null when unknown).
package z9.httpapi;

import java.io.InputStream;

public class InputStream_ContentLength_Tuple {
    private final InputStream inputStream;
    private final Long contentLength;

    public InputStream_ContentLength_Tuple(InputStream inputStream, Long contentLength) {
        this.inputStream = inputStream;
        this.contentLength = contentLength;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public Long getContentLength() {
        return contentLength;
    }
}
