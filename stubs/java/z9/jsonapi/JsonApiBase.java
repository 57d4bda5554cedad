// Stand-in for the Z9 platform's class: base of the JSON-over-HTTP clients, sends requests with Apache HttpClient 4.
package z9.jsonapi;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.Logger;

import z9.httpapi.InputStream_ContentLength_Tuple;
import z9.webserver.HttpStatusCodeException;

public class JsonApiBase {
    private final Logger logger;
    private final Map<String, String> additionalHeaderProperties = new LinkedHashMap<>();
    private HttpClient httpclient;

    /** The subclass builds full URLs from host, port and https; username and password, when given, go as Basic authorization. */
    public JsonApiBase(Logger logger, String host, int port, boolean https, String username, String password) {
        this.logger = logger;
        if (username != null) {
            String userPass = username + ":" + (password == null ? "" : password);
            additionalHeaderProperties.put("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** The client that sends the requests; without one, a client with the JVM's system settings is used. */
    public void bind(HttpClient httpclient) {
        this.httpclient = httpclient;
    }

    /** Headers added to every request (a null value is not sent). */
    public Map<String, String> getAdditionalHeaderProperties() {
        return additionalHeaderProperties;
    }

    public String invoke(String url) throws IOException, HttpStatusCodeException {
        return EntityUtils.toString(execute(new HttpGet(url)), StandardCharsets.UTF_8);
    }

    public String put(String url, String content, String contentType) throws IOException, HttpStatusCodeException {
        return EntityUtils.toString(execute(withContent(new HttpPut(url), content, contentType)), StandardCharsets.UTF_8);
    }

    public String post(String url, String content, String contentType) throws IOException, HttpStatusCodeException {
        return EntityUtils.toString(execute(withContent(new HttpPost(url), content, contentType)), StandardCharsets.UTF_8);
    }

    public String delete(String url) throws IOException, HttpStatusCodeException {
        return EntityUtils.toString(execute(new HttpDelete(url)), StandardCharsets.UTF_8);
    }

    /** The caller closes the stream, which frees the connection. */
    public InputStream invoke_ReturnStream(String url) throws IOException, HttpStatusCodeException {
        return execute(new HttpGet(url)).getContent();
    }

    public InputStream post_ReturnStream(String url, String content, String contentType)
            throws IOException, HttpStatusCodeException {
        return execute(withContent(new HttpPost(url), content, contentType)).getContent();
    }

    public InputStream_ContentLength_Tuple invoke_ReturnStream_WithContentLength(String url)
            throws IOException, HttpStatusCodeException {
        HttpEntity entity = execute(new HttpGet(url));
        long length = entity.getContentLength();
        return new InputStream_ContentLength_Tuple(entity.getContent(), length < 0 ? null : length);
    }

    private static HttpRequestBase withContent(HttpEntityEnclosingRequestBase request, String content, String contentType) {
        if (content != null) {
            request.setEntity(new StringEntity(content, ContentType.create(contentType, StandardCharsets.UTF_8)));
        }
        return request;
    }

    /** Sends the request; a status of 300 or more is thrown with the response body as its content. */
    private HttpEntity execute(HttpRequestBase request) throws IOException, HttpStatusCodeException {
        for (Map.Entry<String, String> header : additionalHeaderProperties.entrySet()) {
            if (header.getValue() != null) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        if (httpclient == null) {
            httpclient = HttpClients.createSystem();
        }
        HttpResponse response = httpclient.execute(request);
        int status = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        logger.trace(request.getMethod() + " " + request.getURI() + ": " + status);
        if (status >= 300) {
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            throw new HttpStatusCodeException(status, body.isEmpty() ? null : body);
        }
        return entity != null ? entity : new StringEntity("", StandardCharsets.UTF_8);
    }
}
