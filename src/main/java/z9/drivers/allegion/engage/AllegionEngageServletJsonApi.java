/*
 * Provides an HTTP JSON client for the lock endpoints under /swordfish/lock on one host. It builds
 * on the request helpers inherited from JsonApiBase. The constructor fixes the URL base and the
 * Authorization header value. bind sets the client timeouts. The inner Lock class, reached through
 * the lock field, turns each endpoint into a method. Each method builds the URL, serializes the
 * request body or parses the reply with a Gson that has custom adapters for the two date types,
 * and hands the work to the inherited invoke, put, post and stream calls. ConnectionParams holds
 * the four values that identify a connection and compares them by value.
 */
package z9.drivers.allegion.engage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.json.CurrentCertificateInfo;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit_AsyncContainer;
import z9.drivers.allegion.engage.json.EdgeDeviceAudits;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.EngageDate;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.serializers.EngageDateSerializer;
import z9.drivers.allegion.engage.json.serializers.EngageDateTimeSerializer;
import z9.httpapi.InputStream_ContentLength_Tuple;
import z9.jsonapi.JsonApiBase;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public class AllegionEngageServletJsonApi
extends JsonApiBase
{
    private static final Logger logger = LogManager.getLogger(AllegionEngageServletJsonApi.class);
    
    /**
     * Defaults for callers that build ConnectionParams; the constructors do not apply these values
     * themselves.
     */
    public static final int DEFAULT_PORT = 443;
    public static final boolean DEFAULT_HTTPS = true;

    static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Field initializers run before the constructor body, so this Gson is ready before any Lock
     * method can run.
     */
    final Gson gson = buildGson();
    
    public static Gson buildGson()
    {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(EngageDateTime.class, new EngageDateTimeSerializer());
        builder.registerTypeAdapter(EngageDate.class, new EngageDateSerializer());
        return builder.disableHtmlEscaping().create();
    }
    
    /**
     * 20 seconds to open a connection and 180 seconds allowed between reads of a response.
     */
    static final int CONNECTION_TIMEOUT_MILLIS = 20000;
    static final int SOCKET_TIMEOUT_MILLIS = 180000;
    
    @Override
    public void bind(HttpClient httpclient)
    {
        // The timeouts are written into the client's own parameter object before the base class
        // binds it.
        HttpParams params = httpclient.getParams();
        
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLIS);
        
        super.bind(httpclient);
    }

    /**
     * A mutable holder with public fields. Two instances are equal when host, port, useHttps and
     * authorization all match. Changing a field after using an instance as a hash key changes its
     * hash code.
     */
    public static class ConnectionParams
    {
        public String host;
        public int port;
        public boolean useHttps;
        public String authorization;

        public ConnectionParams()
        {
            // no-op
        }

        public ConnectionParams(String host, int port, boolean useHttps, String authorization)
        {
            this.host = host;
            this.port = port;
            this.useHttps = useHttps;
            this.authorization = authorization;
        }

        @Override
        public String toString()
        {
            // A null host or authorization is left out, and a non-null authorization is shown as
            // asterisks. With host "h", port 443, https and no authorization, the result is
            // "ConnectionParams [host=h, port=443, useHttps=true, ]".
            StringBuilder builder = new StringBuilder();
            builder.append("ConnectionParams [");
            if (host != null)
            {
                builder.append("host=");
                builder.append(host);
                builder.append(", ");
            }
            builder.append("port=");
            builder.append(port);
            builder.append(", useHttps=");
            builder.append(useHttps);
            builder.append(", ");
            if (authorization != null)
            {
                builder.append("authorization=");
                builder.append("********");
                builder.append(", ");
            }
            builder.append("]");
            return builder.toString();
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            // A null field is skipped rather than adding 0. With a null host and authorization,
            // port 443 and https, the result runs 1, then 31+443=474, then 31*474+1=14695.
            if (host != null)
            {
                result = prime * result + host.hashCode();
            }
            result = prime * result + port;
            result = prime * result + (useHttps ? 1 : 0);
            if (authorization != null)
            {
                result = prime * result + authorization.hashCode();
            }
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            // Compares exact classes, so an instance of a subclass never equals a plain
            // ConnectionParams.
            if (getClass() != obj.getClass())
            {
                return false;
            }
            ConnectionParams other = (ConnectionParams)obj;
            if (host == null)
            {
                if (other.host != null)
                {
                    return false;
                }
            }
            else if (!host.equals(other.host))
            {
                return false;
            }
            if (authorization == null)
            {
                if (other.authorization != null)
                {
                    return false;
                }
            }
            else if (!authorization.equals(other.authorization))
            {
                return false;
            }
            if (port != other.port)
            {
                return false;
            }
            if (useHttps != other.useHttps)
            {
                return false;
            }
            return true;
        }
    }

    final String urlBase;
    final ConnectionParams connectionParams;

    public AllegionEngageServletJsonApi(ConnectionParams connectionParams)
    {
        // Reads the fields of connectionParams at once, so a null argument throws
        // NullPointerException.
        this(connectionParams.host, connectionParams.port, connectionParams.useHttps, connectionParams.authorization);
    }

    public AllegionEngageServletJsonApi(@NonNull String host, int port, boolean useHttps, @CheckForNull String authorization)
    {
        super(logger, host, port, useHttps, null, null);
        urlBase = createUrlBase(host, port, useHttps, null, null);
        // A new holder is built from the arguments, so later changes to a caller's
        // ConnectionParams do not reach this instance.
        connectionParams = new ConnectionParams(host, port, useHttps, authorization);
        // Stores the authorization value under the Authorization key of the base class's
        // additional header map.
        getAdditionalHeaderProperties().put("Authorization", authorization);
        
        if (logger.isTraceEnabled())
        {
            logger.trace("urlBase: " + urlBase);
        }
    }
    
    @NonNull
    public static final String createUrlBase(@NonNull String host, int port, boolean useHttps, @CheckForNull String username, @CheckForNull String password)
    {
        return (useHttps ? "https" : "http") + "://" + host + ":" + port;
    }

    public ConnectionParams getConnectionParams()
    {
        return connectionParams;
    }

    public String getAuthorization()
    {
        return connectionParams.authorization;
    }
    
    @NonNull
    final JsonElement invoke_ReturnJsonElement(@NonNull String url)
    throws Exception
    {
        // The body is decoded as UTF-8 and parsed whole into a tree. The finally block closes the
        // stream whether parsing succeeds or throws.
        InputStream is = invoke_ReturnStream(url);

        try
        {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            JsonElement e = JsonParser.parseReader(jsonReader);
            return e;
        }
        finally
        {
            is.close();
        }
    }

    @NonNull
    final JsonElement post_ReturnJsonElement(@NonNull String url, @CheckForNull String content, String contentType)
    throws Exception
    {
        // Works like invoke_ReturnJsonElement, but posts content with the given content type
        // before reading the reply.
        InputStream is = post_ReturnStream(url, content, contentType);

        try
        {
            JsonReader jsonReader = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            JsonElement e = JsonParser.parseReader(jsonReader);
            return e;
        }
        finally
        {
            is.close();
        }
    }

    /**
     * A non-static inner class, so each method uses the outer instance's urlBase, gson and
     * inherited HTTP helpers.
     */
    public class Lock
    {

        //----------------------------------------------------------------------------------------------------
        // PUT ../lock/Config

        public void putConfig(@NonNull EdgeDeviceParametersConfig r)
        throws Exception
        {
            // Serializes with the configured gson, so its date adapters apply, then sends the
            // string through the overload below.
            String jsonContent = gson.toJson(r);
            putConfig(jsonContent);
        }

        public void putConfig(@NonNull String jsonContent)
        throws Exception
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("putConfig: url: " + urlBase + "/swordfish/lock/Config");
            }

            // The reply string is used only for trace logging; a failed request surfaces as an
            // exception from put.
            String s = put(urlBase + "/swordfish/lock/Config", jsonContent, JSON_CONTENT_TYPE);

            if (logger.isTraceEnabled())
            {
                logger.trace("putConfig: result: " + s);
            }
        }

        //----------------------------------------------------------------------------------------------------
        // POST ../lock/audit

        public void postAudits(@NonNull EdgeDeviceAudits r)
        throws Exception
        {
            String jsonContent = gson.toJson(r);
            postAudits(jsonContent);
        }

        public void postAudits(@NonNull String jsonContent)
        throws Exception
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("postAudits: url: " + urlBase + "/swordfish/lock/audit");
            }

            // The audits are posted to /audit; the reply is only traced.
            String s = post(urlBase + "/swordfish/lock/audit", jsonContent, JSON_CONTENT_TYPE);

            if (logger.isTraceEnabled())
            {
                logger.trace("postAudits: result: " + s);
            }
        }

        public void postAlert(@NonNull EdgeDeviceAudit_AsyncContainer r)
        throws Exception
        {
            String jsonContent = gson.toJson(r);
            postAlert(jsonContent);
        }
        
        public void postAlert(@NonNull String jsonContent)
        throws Exception
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("postAlert: url: " + urlBase + "/swordfish/lock/alert");
            }

            // The alert is posted to /alert; the reply is only traced.
            String s = post(urlBase + "/swordfish/lock/alert", jsonContent, JSON_CONTENT_TYPE);

            if (logger.isTraceEnabled())
            {
                logger.trace("postAlert: result: " + s);
            }
        }

        //----------------------------------------------------------------------------------------------------
        // GET ../lock/db/{dbTimestamp}

        @NonNull
        public DbRequest getDb(@NonNull String dbTimestamp)
        throws Exception
        {
            // dbTimestamp is appended as given, as the last path segment of the URL.
            JsonElement e = invoke_ReturnJsonElement(urlBase + "/swordfish/lock/db/" + dbTimestamp);
            return gson.fromJson(e, DbRequest.class);
        }


        @NonNull
        public String getDb_ReturnString(@NonNull String dbTimestamp)
        throws Exception
        {
            return invoke(urlBase + "/swordfish/lock/db/" + dbTimestamp);
        }
        
        /**
         * Parses a string, such as one from getDb_ReturnString, with the same adapters that getDb
         * uses.
         */
        @NonNull
        public DbRequest parseDbRequest(String s)
        {
        	JsonReader jsonReader = new JsonReader(new StringReader(s));
            JsonElement e = JsonParser.parseReader(jsonReader);
            return gson.fromJson(e, DbRequest.class);
        }

        /**
         * Returns the raw JSON string from the Engage servlet without parsing into a DbRequest object.
         */
        @NonNull
        public String getDb_RawJsonString(@NonNull String dbTimestamp)
        throws Exception
        {
            return invoke(urlBase + "/swordfish/lock/db/" + dbTimestamp);
        }

        @NonNull
        public InputStream_ContentLength_Tuple getDb_Stream(@NonNull String dbTimestamp)
        throws Exception
        {
            // Returns the response stream and its content length, without reading the body into
            // memory.
            return invoke_ReturnStream_WithContentLength(urlBase + "/swordfish/lock/db/" + dbTimestamp);
        }

        //----------------------------------------------------------------------------------------------------
        // GET ../lock/certificates/current

        @NonNull
        public CurrentCertificateInfo getCertificatesCurrent(@NonNull String serialNumberBase64, @CheckForNull String hashType, @CheckForNull String apiVersion)
        throws Exception
        {
            // serialNumberBase64 is URL-encoded because Base64 text can contain +, / and =. For
            // example, "ab+/=" becomes "ab%2B%2F%3D". hashType and v are appended only when they
            // are non-null.
            String url = urlBase + "/swordfish/lock/certificates/current?serialNumber=" + URLEncoder.encode(serialNumberBase64, StandardCharsets.UTF_8);

            if (hashType != null)
            {
                url += "&hashType=" + hashType;
            }
            if (apiVersion != null)
            {
                url += "&v=" + apiVersion;
            }

            if (logger.isTraceEnabled())
            {
                logger.trace("getCertificatesCurrent: url: " + url);
            }

            JsonElement e = invoke_ReturnJsonElement(url);
            return gson.fromJson(e, CurrentCertificateInfo.class);
        }

        @NonNull
        public String getCertificatesCurrent_ReturnString
                (@NonNull String serialNumberBase64, @CheckForNull String hashType, @CheckForNull String apiVersion)
        throws Exception
        {
            // Builds the same URL as getCertificatesCurrent but returns the raw reply text, which
            // parseCurrentCertificateInfo can parse later.
            String url = urlBase + "/swordfish/lock/certificates/current?serialNumber=" + URLEncoder.encode(serialNumberBase64, StandardCharsets.UTF_8);

            if (hashType != null)
            {
                url += "&hashType=" + hashType;
            }
            if (apiVersion != null)
            {
                url += "&v=" + apiVersion;
            }

            if (logger.isTraceEnabled())
            {
                logger.trace("getCertificatesCurrent_ReturnString: url: " + url);
            }

            return invoke(url);
        }

        @NonNull
        public CurrentCertificateInfo parseCurrentCertificateInfo(String s)
        {
        	JsonReader jsonReader = new JsonReader(new StringReader(s));
            JsonElement e = JsonParser.parseReader(jsonReader);
            return gson.fromJson(e, CurrentCertificateInfo.class);
        }

        @NonNull
        public InputStream_ContentLength_Tuple getCertificate(@NonNull String certificateUrl)
        throws Exception
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("getCertificate: url: " + certificateUrl);
            }

            // certificateUrl is used as a complete URL; urlBase is not put in front of it.
            return invoke_ReturnStream_WithContentLength(certificateUrl);
        }

    }

    /**
     * Created with each instance, so every client has its own Lock bound to it.
     */
    public Lock lock = new Lock();
}
