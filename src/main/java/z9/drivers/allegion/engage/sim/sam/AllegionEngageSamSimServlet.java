/*
 * Serves the simulated REST API by routing each request to an annotated handler method found by
 * reflection. At class load, each declared method carrying RestMethod with a request and a List
 * parameter is recorded under its path and HTTP verb. The doX overrides all funnel into doRestOp,
 * which strips the PATH prefix and one trailing slash. handle then invokes the handler registered
 * for the longest matching path prefix with that verb. Handlers ask the plan for data, and
 * doRestOp writes the return value as a raw stream, an empty 202 or JSON, then runs any cleanup
 * actions the handler queued.
 */
package z9.drivers.allegion.engage.sim.sam;

import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.AllegionEngageSamJsonApi;
import z9.drivers.allegion.engage.RestMethod;
import z9.drivers.allegion.engage.RestOp;
import z9.drivers.allegion.engage.json.SamApiEngageDevice;
import z9.drivers.allegion.engage.json.SamApiEngageSite;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiSiteSoftware;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.obfuscation.Obfuscate;
import z9.util.HTTP;
import z9.util.Streams;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webserver.BadRequestException;
import z9.webserver.HttpStatusCodeException;

@Obfuscate
public class AllegionEngageSamSimServlet extends HttpServlet {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(AllegionEngageSamSimServlet.class,
            "z9.drivers.allegion.engage.sim.sam", "AllegionEngageSamSimServlet");
    /**
     * doRestOp strips this segment from request URIs, but the handlers that cut a reference off
     * the raw URI use literal "/engage/..." prefixes, so changing this constant alone leaves them
     * slicing at the old length.
     */
    public static final String PATH = "engage";

    private static final String STRING_CONTENT_TYPE = "text/plain";

    /**
     * Built by the shared JSON API builder, so request parsing and response writing here use the
     * same Gson settings as that layer.
     */
    final Gson gson = buildGson();

    public static Gson buildGson() {
        return AllegionEngageSamJsonApi.buildGson();
    }

    /**
     * Routing key pairing a path with an HTTP verb, so one path can map to different handlers per
     * verb, as sites does for GET and PUT.
     */
    static class MethodKey {
        public final String method;
        public final RestOp op;

        public MethodKey(String method, RestOp op) {
            super();
            this.method = method;
            this.op = op;
        }

        /**
         * Both fields take part in hashCode and equals, so a key built fresh during lookup finds
         * the one stored at class load whenever path and verb agree.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((method == null) ? 0 : method.hashCode());
            result = prime * result + ((op == null) ? 0 : op.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MethodKey other = (MethodKey) obj;
            if (method == null) {
                if (other.method != null)
                    return false;
            } else if (!method.equals(other.method))
                return false;
            if (op != other.op)
                return false;
            return true;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MethodKey [");
            if (method != null) {
                builder.append("method=");
                builder.append(method);
                builder.append(", ");
            }
            if (op != null) {
                builder.append("op=");
                builder.append(op);
            }
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * Field order matters here. restMethods must be filled before buildMethodNames reads it, and
     * logger, declared above, must exist before buildRestMethods logs; reordering these static
     * initializers would hit a null during class loading.
     */
    private static final Map<MethodKey, Method> restMethods = buildRestMethods();
    /**
     * Sorted, distinct paths. The six handlers below give five entries, because sites is
     * registered for both GET and PUT.
     */
    private static final Set<String> methodNames = buildMethodNames();
    private final AllegionEngageSamSimPlan simPlan;

    public static final Set<String> methodNames() {
        return AllegionEngageSamSimServlet.methodNames;
    }

    private static final Set<String> buildMethodNames() {
        Set<String> result = new TreeSet<String>();
        for (MethodKey k : restMethods.keySet()) {
            result.add(k.method);
        }
        return result;
    }

    public AllegionEngageSamSimServlet(AllegionEngageSamSimPlan simPlan) {
        this.simPlan = simPlan;
    }

    /**
     * Methods that have the annotation but a wrong parameter list are only logged as errors and
     * left out, so their paths are treated as unknown. getDeclaredMethods has no fixed order, so
     * if two handlers claimed the same path and verb, the one stored last would be arbitrary.
     */
    private static Map<MethodKey, Method> buildRestMethods() {
        Map<MethodKey, Method> result = new HashMap<AllegionEngageSamSimServlet.MethodKey, Method>();

        for (Method m : AllegionEngageSamSimServlet.class.getDeclaredMethods()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Declared method: " + m.getName());
            }

            RestMethod restMethodAnnotation = m.getAnnotation(RestMethod.class);

            if (restMethodAnnotation != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("%s: %s", RestMethod.class.getSimpleName(), m.getName()));
                }

                Class<?>[] parameterTypes = m.getParameterTypes();

                if (parameterTypes.length != 2) {
                    logger.error("Expected 2 parameters: " + m.getName());
                } else if (parameterTypes[0] != HttpServletRequest.class) {
                    logger.error(String.format("Expected parameter %d to be of type %s, was %s", 0,
                            HttpServletRequest.class, parameterTypes[0]));
                } else if (parameterTypes[1] != List.class) {
                    logger.error(String.format("Expected parameter %d to be of type %s, was %s", 1, List.class,
                            parameterTypes[1]));
                } else if ((restMethodAnnotation.value() == null) || restMethodAnnotation.value().isEmpty()) {
                    // An empty annotation value falls back to the Java method name as the path.
                    result.put(new MethodKey(m.getName(), restMethodAnnotation.op()), m);
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Registering " + m.getName() + " as: " + restMethodAnnotation.value());
                    }
                    result.put(new MethodKey(restMethodAnnotation.value(), restMethodAnnotation.op()), m);
                }
            }
        }
        return result;
    }

    /**
     * Each verb override only logs and passes its RestOp to doRestOp, so all four verbs share one
     * routing and response path.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("doPost: uri: %s%s", request.getRequestURI(),
                    (request.getQueryString() == null) ? "" : " query: " + request.getQueryString()));
        }

        doRestOp(request, response, RestOp.POST);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("doGet: uri: %s%s", request.getRequestURI(),
                    (request.getQueryString() == null) ? "" : " query: " + request.getQueryString()));
        }

        doRestOp(request, response, RestOp.GET);
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("doPut: uri: %s%s", request.getRequestURI(),
                    (request.getQueryString() == null) ? "" : " query: " + request.getQueryString()));
        }
        doRestOp(request, response, RestOp.PUT);
    }

    @Override
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("doDelete: uri: %s%s", request.getRequestURI(),
                    (request.getQueryString() == null) ? "" : " query: " + request.getQueryString()));
        }

        doRestOp(request, response, RestOp.DELETE);
    }

    /**
     * Return type a handler can use to stream raw bytes instead of JSON. doRestOp closes
     * inputStream itself after copying; a null contentType means application/binary, and a null
     * contentLength means no length header is set.
     */
    static class InputStreamResult {
        public final String contentType;
        public final InputStream inputStream;
        @CheckForNull
        public final String contentDisposition;
        public final Integer contentLength;

        public InputStreamResult(String contentType, InputStream inputStream, String contentDisposition,
                Integer contentLength) {
            super();
            this.contentType = contentType;
            this.inputStream = inputStream;
            this.contentDisposition = contentDisposition;
            this.contentLength = contentLength;
        }
    }
    
    /**
     * Marker return value telling doRestOp to answer 202 Accepted with an empty body.
     */
    static class AcceptedResult {}

    @SuppressWarnings("resource")
    void doRestOp(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull RestOp op)
            throws IOException, ServletException {
        // out lives outside the try so the outer finally can close whichever stream the success
        // path or an error path opened.
        OutputStream out = null;
        String requestURI = null;

        try {
            requestURI = request.getRequestURI();

            if (logger.isTraceEnabled()) {
                logger.trace(String.format("doRestOp: request.getRequestURI(): %s", requestURI));
            }

            String method;
            String prefix = String.format("/%s/", PATH);

            // For /engage/devices/site/abc/ the prefix is removed here and the trailing slash
            // below, giving devices/site/abc. A URI without the prefix, such as /sites, keeps its
            // leading slash and so matches no registered path.
            if (requestURI.startsWith(prefix)) {
                method = requestURI.substring(prefix.length());
            } else {
                method = requestURI;
            }

            // Only one slash is trimmed, so a bare /engage/devices/site/ becomes devices/site,
            // which matches no handler and is rejected as unknown.
            if (method.endsWith("/")) {
                method = method.substring(0, method.length() - 1);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Method: %s", method));
            }

            if (logger.isTraceEnabled()) {
                logger.trace(String.format("Method: %s", method));
            }

            // Handlers may append actions here; they run in the finally below after the body is
            // written, even if the handler or the writing fails.
            List<Runnable> cleanupRunnables = new ArrayList<Runnable>();

            try {
                Object result = handle(method, op, request, cleanupRunnables);

                if (result instanceof InputStreamResult) {
                    InputStreamResult inputStreamResult = (InputStreamResult) result;

                    try {

                        if (inputStreamResult.contentDisposition != null) {
                            response.setHeader("Content-disposition", inputStreamResult.contentDisposition);
                        }

                        String contentType = (inputStreamResult.contentType == null) ? "application/binary"
                                : inputStreamResult.contentType;
                        response.setContentType(contentType);
                        if (inputStreamResult.contentLength != null) {
                            response.setContentLength(inputStreamResult.contentLength);
                        }

                        out = response.getOutputStream();

                        // The inner finally closes the handler's stream whether or not this copy
                        // succeeds.
                        long len = Streams.copy(inputStreamResult.inputStream, out);
                        out.flush();

                        if (logger.isTraceEnabled()) {
                            logger.trace(String.format("Method: %s InputStreamResult: contentType=%s len=%s", method,
                                    contentType, len));
                        }
                    } finally {
                        inputStreamResult.inputStream.close();
                    }
                } else if (result instanceof AcceptedResult) {
                    // Length and status are set before the stream is fetched and flushed, so the
                    // client receives an empty 202.
                    response.setContentLength(0);
                    response.setStatus(HttpServletResponse.SC_ACCEPTED);
                    out = response.getOutputStream();
                    out.flush();
                } else {
                    // Any other value, including a plain String, goes through Gson. registerSite's
                    // UUID therefore reaches the client as a quoted JSON string, and updateSite's
                    // empty string as two quote characters.
                    response.setContentType("application/json");

                    String jsonStr = gson.toJson(result);
                    byte[] bytesResult = jsonStr.getBytes("UTF-8");
                    // The length comes from the UTF-8 bytes rather than the string, so multi-byte
                    // characters are counted correctly.
                    response.setContentLength(bytesResult.length);

                    out = response.getOutputStream();
                    out.write(bytesResult);

                    if (logger.isTraceEnabled()) {
                        logger.trace(String.format("Method: %s JSON: %s", method, jsonStr));
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Method: %s JSON: %s", method, jsonStr));
                    }
                }
            } finally {
                // Each cleanup runs in its own try, so one failing action is logged and the rest
                // still run.
                for (Runnable runnable : cleanupRunnables) {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        logger.warn(e, e);
                    }
                }
            }
        } catch (HttpStatusCodeException e) {
            logger.warn(e);

            if (e.getContent() == null) {
                response.sendError(e.getStatusCode(), e.toString());
            } else {
                response.setStatus(e.getStatusCode());
                out = response.getOutputStream();
                out.write(e.getContent().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            logger.error(e, e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    // Finds the handler registered for the longest prefix of the method path.
    @CheckForNull
    private Method getRestMethod(@NonNull String method, @NonNull RestOp op) {
        // Tries prefixes from the full string down to one character and returns the first hit. For
        // example, PUT sites/abc misses sites/abc, sites/ab and sites/a, then matches sites at
        // length 5. When nothing matches, each length costs one map lookup.
        int len = method.length();
        for (int i = len; i > 0; i--) {
            String s = method.substring(0, i);
            if (logger.isTraceEnabled()) {
                logger.trace("Trying: " + s);
            }
            Method m = restMethods.get(new MethodKey(s, op));

            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private Object handle(@NonNull String method, @NonNull RestOp op, HttpServletRequest request,
            List<Runnable> cleanupRunnables) throws Exception {
        final Method m = getRestMethod(method, op);
        // A null here means no prefix of the path is registered for this verb, which is reported
        // as a bad request.
        if (m == null) {
            throw new BadRequestException("Unknown op/method: " + op + " " + method);
        }

        try {
            // Handlers run on this instance with the request and the shared cleanup list, the
            // two-parameter shape checked at registration.
            return m.invoke(this, request, cleanupRunnables);
        } catch (InvocationTargetException e) {
            // Reflection wraps handler exceptions, so the whole cause chain is searched. An
            // HttpStatusCodeException nested at any depth reaches doRestOp with its status;
            // otherwise the wrapper is rethrown and ends as a 500.
            Throwable cause = e.getCause();

            while (cause != null) {
                if (cause instanceof HttpStatusCodeException) {
                    throw (HttpStatusCodeException) cause;
                }

                cause = cause.getCause();
            }

            throw e;
        }
    }

    @RestMethod(value = "lookup/sitesoftware", op = RestOp.GET)
    List<SamApiSiteSoftware> lookupSiteSoftware(HttpServletRequest request, List<Runnable> cleanupRunnables) throws Exception {
        return simPlan.lookupSiteSoftware();
    }
    
    /**
     * Besides an exact GET /engage/sites, prefix matching also sends any longer GET path beginning
     * with sites here when no more specific GET handler exists.
     */
    @RestMethod(value = "sites", op = RestOp.GET)
    List<SamApiEngageSite> sites(HttpServletRequest request, List<Runnable> cleanupRunnables) throws Exception {
        return simPlan.sites();
    }

    @RestMethod(value = "devices/site/", op = RestOp.GET)
    List<SamApiEngageDevice> devices(HttpServletRequest request, List<Runnable> cleanupRunnables) throws Exception {
        String requestURI = request.getRequestURI();

        if (logger.isDebugEnabled()) {
            logger.debug("devices: URI: " + requestURI);
        }

        // The reference is everything after the 21-character literal prefix of the raw URI; for
        // example, /engage/devices/site/abc gives abc. doRestOp's slash trimming does not apply to
        // the raw URI, so a trailing slash stays in the reference.
        String siteReference = requestURI.substring("/engage/devices/site/".length());

        if (logger.isDebugEnabled()) {
            logger.debug("devices: siteReference: " + siteReference);
        }
        
        // page and items come from query parameters, with 1 and 10 passed as the defaults, and go
        // to the plan as read.
        int page = HTTP.getOptionalIntegerParameter(request, "page", 1); 
        int items = HTTP.getOptionalIntegerParameter(request, "items", 10); 
        
        if (logger.isDebugEnabled()) {
            logger.debug("devices: page=" + page + " items=" + items);
        }

        return simPlan.devices(siteReference, page, items);
    }
    
    @RestMethod(value = "sites/register", op = RestOp.POST)
    String registerSite(HttpServletRequest request, List<Runnable> cleanupRunnables) throws Exception {
        ServletInputStream inputStream = request.getInputStream();

        if (inputStream == null) {
            throw new BadRequestException();
        }

        // The whole body is read as text before parsing so it can be logged, and any Gson failure
        // is rethrown as BadRequestException carrying the parser's message.
        String jsonStr = Streams.readAllToString(inputStream);

        if (logger.isDebugEnabled()) {
            logger.debug("registerSite:  jsonStr: " + jsonStr);
        }

        SamApiRegisterSite registerSite;

        try {
            registerSite = gson.fromJson(jsonStr, SamApiRegisterSite.class);
        } catch (Exception e) {
            throw new BadRequestException("Unable to parse JSON: " + e, e);
        }

        // The new identifier is returned in its string form, which doRestOp wraps in JSON quotes.
        return simPlan.registerSite(registerSite).toString();
    }
    
    @RestMethod(value = "sites", op = RestOp.PUT)
    String updateSite(HttpServletRequest request, List<Runnable> cleanupRunnables) throws Exception {
        String requestURI = request.getRequestURI();

        if (logger.isDebugEnabled()) {
            logger.debug("updateSite: URI: " + requestURI);
        }

        // PUT /engage/sites/{ref} reaches this handler through prefix matching on sites; the
        // reference is the raw URI after the 14-character /engage/sites/ prefix.
        String siteReference = requestURI.substring("/engage/sites/".length());

        if (logger.isDebugEnabled()) {
            logger.debug("updateSite: siteReference: " + siteReference);
        }

        ServletInputStream inputStream = request.getInputStream();

        if (inputStream == null) {
            throw new BadRequestException();
        }

        String jsonStr = Streams.readAllToString(inputStream);

        logger.info("updateSite:  jsonStr: " + jsonStr);
        
        if (logger.isDebugEnabled()) {
            logger.debug("updateSite:  jsonStr: " + jsonStr);
        }
        
        SamApiUpdateSite updateSite;

        try {
            updateSite = gson.fromJson(jsonStr, SamApiUpdateSite.class);
        } catch (Exception e) {
            throw new BadRequestException("Unable to parse JSON: " + e, e);
        }

        // Anything the plan throws, such as NotFoundException for an unknown site, passes through
        // handle's unwrapping. On success the empty string becomes a two-character JSON body.
        simPlan.updateSite(siteReference, updateSite);
        return "";
    }
    
    @RestMethod(value = "firmware/", op = RestOp.GET)
    List<SamFirmwareInfo> firmware(HttpServletRequest request, List<Runnable> cleanupRunnables) throws Exception {
        String requestURI = request.getRequestURI();

        if (logger.isDebugEnabled()) {
            logger.debug("firmware: URI: " + requestURI);
        }

        // The device type is the raw URI after the 17-character /engage/firmware/ prefix; for
        // example, /engage/firmware/typeA gives typeA.
        String deviceType = requestURI.substring("/engage/firmware/".length());

        if (logger.isDebugEnabled()) {
            logger.debug("firmware: deviceType: " + deviceType);
        }
        
        // Paging follows the same rule as devices: query parameters with 1 and 10 passed as the
        // defaults.
        int page = HTTP.getOptionalIntegerParameter(request, "page", 1); 
        int items = HTTP.getOptionalIntegerParameter(request, "items", 10); 
        
        if (logger.isDebugEnabled()) {
            logger.debug("firmware: page=" + page + " items=" + items);
        }

        return simPlan.firmware(deviceType, page, items);
    }
}
