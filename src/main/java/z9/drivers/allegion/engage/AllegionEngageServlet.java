/*
 * Serves the HTTP endpoints that Engage locks call: certificate discovery and download, lock
 * configuration uploads, database downloads, audit and alert posts, firmware downloads and health
 * checks. Each request goes through doRestOp, which strips the path prefix and finds the
 * @RestMethod handler by longest URI prefix and HTTP verb in a map built by reflection at class
 * load. It runs that handler inside a Hibernate session and writes the result as text, a stream,
 * an empty 202 or JSON. Lock requests are authenticated from the Authorization header against the
 * site key of the door found by serial number, and JSON bodies and replies carry HMACs checked or
 * added with that key. Requests for doors whose parent is an SP-Core controller are forwarded
 * unchanged to that controller. Static maps shared by all instances hold the last uploaded
 * configuration and the last accepted incoming HMAC timestamp per lock.
 */
package z9.drivers.allegion.engage;

import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.validation.ConstraintViolationException;

import net.jcip.annotations.GuardedBy;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.input.TeeInputStream;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTimeZone;

import z9.config.AllegionEngageDriverConfig;
import z9.config.AllegionEngageWebServicePublisherConfig;
import z9.config.KeystoreConfig;
import z9.config.NodeConfig;
import z9.config.SpCoreDriverConfig;
import z9.config.SpCoreEmbeddedConfig;
import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.db.EvtBuilder;
import z9.db.devstatedelta.CookedValueDelta;
import z9.db.devstatedelta.DataDelta;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.UnknownDeviceRejectedTracker;
import z9.drivers.allegion.engage.audits.AuditCategory;
import z9.drivers.allegion.engage.audits.AuditCode;
import z9.drivers.allegion.engage.audits.AuditCodeAndData;
import z9.drivers.allegion.engage.json.Config;
import z9.drivers.allegion.engage.json.CurrentCertificateInfo;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit_AsyncContainer;
import z9.drivers.allegion.engage.json.EdgeDeviceAudits;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.FirmwareVersions;
import z9.drivers.allegion.engage.json.LockParameters;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.drivers.spcore.SpCoreDriverHelper;
import z9.httpapi.InputStream_ContentLength_Tuple;
import z9.license.LicenseException;
import z9.meta.ObjectModel;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.ObjPropertyAuto;
import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.NodeDev;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtDevRef;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.util.Bytes;
import z9.util.HTTP;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.Streams;
import z9.webapp.ApiSessionExpiredTokenException;
import z9.webapp.ApiSessionInvalidTokenException;
import z9.webserver.BadRequestException;
import z9.webserver.HttpStatusCodeException;
import z9.webserver.NotFoundException;
import z9.webserver.ServiceUnavailableException;
import z9.webserver.UnauthorizedException;
import z9.xml.ControllerRef;
import z9.xml.DevRef;
import z9.xml.DoorRef;
import z9.xml.EncryptionKeyRefRef;
import z9.xml.SiteRef;
import z9.xml.SoftwareUpdateRef;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class AllegionEngageServlet extends HttpServlet {
	private static final Logger logger = LogManager.getLogger(AllegionEngageServlet.class);

	/**
	 * Requests under /engage/ have this segment stripped before lookup; for example
	 * /engage/newCredentials becomes newCredentials. URIs without the prefix, such as
	 * /swordfish/lock/audit, are looked up unchanged.
	 */
	public static final String	PATH	= "engage";
	public static final Set<AppPrivRole> ROLES = AppPrivRole.ANY;

	private static final String		STRING_CONTENT_TYPE	= "text/plain";
	private static final String		JSON_CONTENT_TYPE	= "application/json";

	/**
	 * Folder holding the fallback rootca.der.  Used for public access of rootca.der - Engage locks may need to fetch this.
	 */
	private static volatile File			rootCaDerFolder	= new File("keys", "allegion_engage");
	public static final String				ROOT_CA_DER		= "rootca.der";
	private static final String				DER_CONTENT_TYPE	= "application/octet-stream";
	/**
	 * When true, saveAudits checks non-alert audits whose event the lock config marks as a WiFi
	 * alert against stored Evts and skips any found match. The same event can also reach the alert
	 * endpoint, which saves without that check.
	 */
	private static final boolean			SUPPRESS_AUDITS_WHICH_ARE_CONFIGURED_AS_WIFI_ALERTS	= true;

	/**
	 * Folder of the on-disk rootca.der, used as a fallback by getRootCaDerBytes and by the health
	 * check's file comparison.
	 */
	public static File getRootCaDerFolder() {
		return rootCaDerFolder;
	}
	/**
	 * The field is volatile, so a folder set here is seen by request threads on their next read;
	 * it affects later lookups only, not bytes already returned.
	 */
	public static void setRootCaDerFolder(@NonNull File folder) {
		rootCaDerFolder = folder;
	}

	/**
	 * Prefers the bytes held by AllegionEngageCertificateBootstrap and reads
	 * rootCaDerFolder/rootca.der only when those are null. The disk file is read again on every
	 * call that falls back, with no caching, and a missing file raises NotFoundException.
	 */
	private static byte[] getRootCaDerBytes() throws Exception {
		byte[] bytes = AllegionEngageCertificateBootstrap.getRootCaDerBytes();
		if (bytes != null) {
			return bytes;
		}
		File certFile = new File(rootCaDerFolder, ROOT_CA_DER);
		if (!certFile.exists()) {
			throw new NotFoundException("Certificate file does not exist: " + certFile.getAbsolutePath());
		}
		byte[] loaded = Streams.readAllFromFile(certFile);
		logger.info("Loaded root CA DER from disk (fallback): "+certFile.getAbsolutePath()+" ("+loaded.length+" bytes)");
		return loaded;
	}

	/**
	 * Read once at class load: only the exact text true in the system property turns on raw JSON
	 * capture, so TRUE or yes leave it off. It also decides whether the constructor schedules
	 * purgeOldRawJsonLogs.
	 */
	public static final boolean			LOG_RAW_JSON_TO_FILES						= NullSafe.equals(
			System.getProperty("ALLEGION_ENGAGE_LOG_RAW_JSON_TO_FILES", "false"), "true");

	/** Days to keep raw JSON request/response log files before the daily sweep deletes them. */
	private static final int			RAW_JSON_RETENTION_DAYS						= 30;

	public static final boolean				LOG_CREDENTIALS = false;

	public static final boolean				HMAC_ENABLED	= true;

	private static final boolean			APPLY_HMAC_TO_PROXIED_REQUESTS	= false;

	private final Z9DaemonGlobals	daemonGlobals;
	private final WebServerConfig	webServerConfig;
	/**
	 * Built per servlet with this class's logger; used for sessions, key loading, device state
	 * changes and saving Evts.
	 */
	private final DbFacade			dbFacade;
	private final DbMgr				dbMgr;
	private final ObjectModel		objectModel;
	private final ThreadGroup		threadGroup;
	private final ScheduledExecutorService executor;

	/**
	 * Told by db() when a database has been built and sent to a directly managed door, together
	 * with the door's time zone.
	 */
	private final AllegionEngageServletCommStateTracker	commStateTracker;
	/**
	 * Copied from the publisher config at construction, with a null setting counting as false.
	 * requireHttps reads it together with obtainCertFromHostAddress.
	 */
	private final boolean				allowNonHttpsRequests;
	private final String				obtainCertFromHostAddress;

	/**
	 * One instance per servlet for parsing request bodies, serializing replies and building HMACs,
	 * so all three use the same JSON settings from AllegionEngageJsonApi.
	 */
	final Gson gson = buildGson();
	public static Gson buildGson() {
		return AllegionEngageJsonApi.buildGson();
	}

	/**
	 * Key of the route map: a path prefix plus an HTTP verb, so the same path can map to different
	 * handlers for GET and POST.
	 */
	static class MethodKey {
		public final String	method;
		public final RestOp	op;

		public MethodKey(String method, RestOp op) {
			this.method = method;
			this.op = op;
		}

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
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MethodKey other = (MethodKey) obj;
			if (method == null) {
				if (other.method != null) {
					return false;
				}
			} else if (!method.equals(other.method)) {
				return false;
			}
			if (op != other.op) {
				return false;
			}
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
	 * Declared before methodNames because buildMethodNames reads restMethods during static
	 * initialization; swapping the two lines would leave restMethods null at that point. logger
	 * above must also be initialized first, since buildRestMethods logs.
	 */
	private static final Map<MethodKey, Method>	restMethods		= buildRestMethods();
	private static final Set<String>			methodNames		= buildMethodNames();

	/**
	 * Serves both as the route key of wifiCertificate and as the path inside the certificate URL
	 * handed to locks by certificatesCurrent, which keeps the two in step.
	 */
	static final String	WIFI_CERTIFICATE_URI	= "/engageCallback/wifiCertificate/";

	/** NDE and MT20W locks accept certificate URLs of at most 100 characters; LE, LEB, NDEB, RMRU, CTE and RC accept up to 128 characters. */
	static final int	MAX_CERT_URL_LENGTH_NDE	= 100;
	static final int MAX_CERT_URL_LENGTH_OTHER_LOCKS = 128;

	public static Set<String> methodNames() {
		return methodNames;
	}

	/**
	 * Collects the path part of every route key into a sorted set; a path registered for several
	 * verbs appears once.
	 */
	private static Set<String> buildMethodNames() {
		Set<String> result = new TreeSet<>();
		for (MethodKey k: restMethods.keySet()) {
			result.add(k.method);
		}
		return result;
	}

	/**
	 * Reads the publisher config and preloads the root CA DER. Because a failed load is rethrown
	 * as a RuntimeException, a missing certificate stops the servlet from being built at all
	 * rather than failing later per request.
	 */
	public AllegionEngageServlet(Z9DaemonGlobals daemonGlobals, WebServerConfig webServerConfig, ScheduledExecutorService executor, AllegionEngageServletCommStateTracker commStateTracker, ThreadGroup threadGroup) {
		this.daemonGlobals = daemonGlobals;
		this.webServerConfig = webServerConfig;
		this.dbMgr = daemonGlobals.dbMgr;
		this.dbFacade = new DbFacade(logger, daemonGlobals);
		objectModel = dbMgr.getObjectModel();
		this.executor = executor;
		this.commStateTracker = commStateTracker;
		this.threadGroup = threadGroup;
		if (LOG_RAW_JSON_TO_FILES) {
			// The first sweep runs one minute after construction, then every 1440 minutes (one
			// day) on the shared executor.
			executor.scheduleAtFixedRate(AllegionEngageServlet::purgeOldRawJsonLogs, 1, TimeUnit.DAYS.toMinutes(1), TimeUnit.MINUTES);
		}
		
		AllegionEngageWebServicePublisherConfig allegionEngageWebServicePublisherConfig = daemonGlobals.daemonConfig.getAllegionEngageWebServicePublisherConfig();
		
		this.allowNonHttpsRequests = NullSafe.equals(allegionEngageWebServicePublisherConfig.getAllowNonHttpsRequests(), true);
		this.obtainCertFromHostAddress = allegionEngageWebServicePublisherConfig.getObtainCertFromHostAddress();

		// the root CA DER must be loadable at startup; failure is fatal
		try {
			getRootCaDerBytes();
		} catch (Exception e) {
			throw new RuntimeException("Unable to load root CA DER on startup", e);
		}
	}

	/**
	 * Scans this class's declared methods once. A tagged method is registered only if it takes
	 * exactly (HttpServletRequest, Session, List). Any other signature is logged as an error and
	 * left out, so its route answers 400 as unknown.
	 */
	private static Map<MethodKey, Method> buildRestMethods() {
		Map<MethodKey, Method> result = new HashMap<>();
		for(Method m: AllegionEngageServlet.class.getDeclaredMethods()) {
			if(logger.isTraceEnabled()) {
				logger.trace("Declared method: " + m.getName());
			}
			RestMethod restMethodAnnotation = m.getAnnotation(RestMethod.class);
			if(restMethodAnnotation != null) {
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("%s: %s",RestMethod.class.getSimpleName(), m.getName()));
				}
				Class<?>[] parameterTypes = m.getParameterTypes();
				if (parameterTypes.length != 3) {
					logger.error("Expected 3 parameters: "+m.getName());
				} else if (parameterTypes[0] != HttpServletRequest.class) {
					logger.error(String.format("Expected parameter %d to be of type %s, was %s", 0, HttpServletRequest.class, parameterTypes[0]));
				} else if (parameterTypes[1] != Session.class) {
					logger.error(String.format("Expected parameter %d to be of type %s, was %s", 1, Session.class, parameterTypes[1]));
				} else if (parameterTypes[2] != List.class) {
					logger.error(String.format("Expected parameter %d to be of type %s, was %s", 2, List.class, parameterTypes[2]));
				} else {
					// A non-empty annotation value is the route path; otherwise the Java method
					// name is. newCredentials has no value, so it is reached as POST
					// newCredentials. If two methods share a key, one replaces the other in the
					// map.
					String methodName = m.getName();
					/*
					 * Custom mapping 
					 */
					if(restMethodAnnotation.value() != null && !restMethodAnnotation.value().isEmpty()) {
						if(logger.isTraceEnabled()) {
							logger.trace("Registering " + m.getName() + " as: " + restMethodAnnotation.value());
						}
						result.put(new MethodKey(restMethodAnnotation.value(), restMethodAnnotation.op()), m);
					} else {
						result.put(new MethodKey(methodName, restMethodAnnotation.op()), m);
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Each verb handler only logs and delegates to doRestOp with its RestOp; POST, PUT and DELETE
	 * log at debug, GET at trace.
	 */
	@Override
	public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("doPost: uri: %s%s", request.getRequestURI(), request.getQueryString() == null ? "" : " query: " + request.getQueryString()));
		}
		doRestOp(request, response, RestOp.POST);
	}
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("doGet: uri: %s%s", request.getRequestURI(), request.getQueryString() == null ? "" : " query: " + request.getQueryString()));
		}
		doRestOp(request, response, RestOp.GET);
	}
	protected void doPut(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("doPut: uri: %s%s", request.getRequestURI(), request.getQueryString() == null ? "" : " query: " + request.getQueryString()));
		}
		doRestOp(request, response, RestOp.PUT);
	}
	protected void doDelete(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("doDelete: uri: %s%s", request.getRequestURI(), request.getQueryString() == null ? "" : " query: " + request.getQueryString()));
		}
		doRestOp(request, response, RestOp.DELETE);
	}
	
	/**
	 * Handler result for binary or streamed bodies. doRestOp copies inputStream to the response,
	 * closes it afterwards, and uses application/binary when contentType is null.
	 */
	static class InputStreamResult {
		@CheckForNull
		public final String        contentType;
		@NonNull
		public final InputStream   inputStream;
		@CheckForNull
		public final String        contentDisposition;
		@CheckForNull
		public final Integer       contentLength;

		public InputStreamResult(@CheckForNull String contentType, @NonNull InputStream inputStream, @CheckForNull String contentDisposition, @CheckForNull Integer contentLength) {
			this.contentType = contentType;
			this.inputStream = inputStream;
			this.contentDisposition = contentDisposition;
			this.contentLength = contentLength;
		}

		public InputStreamResult(@CheckForNull String contentType, @NonNull InputStream_ContentLength_Tuple tuple) {
			this.contentType        = contentType;
			this.inputStream        = tuple.getInputStream();
			this.contentDisposition = null;
			// The tuple's long length is narrowed to int, so a length above Integer.MAX_VALUE
			// would wrap.
			this.contentLength      = tuple.getContentLength() == null ? null : (int)(long) tuple.getContentLength();
		}
	}

	/**
	 * Marker result: doRestOp answers it with status 202 and an empty body.
	 */
	static class AcceptedResult {
	}

	/**
	 * Runs one request end to end. It derives the route path from the URI, opens a session with no
	 * cache and calls the handler. It then writes the result, commits any open transaction, runs
	 * cleanup and closes the session. Known exception types become specific HTTP statuses;
	 * anything else becomes 500 if the response is not yet committed.
	 */
	void doRestOp(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull RestOp op) throws IOException, ServletException {
		OutputStream out = null;
		String requestURI = null;
		try {
			requestURI = request.getRequestURI();
			if (logger.isTraceEnabled()) {
				logger.trace(String.format("doRestOp: request.getRequestURI(): %s", requestURI));
			}
			// Example: /engage/newCredentials/ becomes newCredentials after the prefix and
			// trailing slash are removed, while /swordfish/lock/db/ABC is kept whole and matched
			// by prefix in getRestMethod.
			String prefix = String.format("/%s/", PATH);
			String method;
			if (requestURI.startsWith(prefix)) {
				method = requestURI.substring(prefix.length());
			} else {
				method = requestURI;
			}
			if (method.endsWith("/")) {
				method = method.substring(0, method.length() - 1);
			}
			if (logger.isTraceEnabled()) {
				logger.trace(String.format("Method: %s", method));
			}
			// Handlers may add tasks here. They run after the response is written or the handler
			// fails, each in its own try, so one failure stops neither the rest nor the session
			// close.
			List<Runnable> cleanupRunnables = new ArrayList<>();
			Session session = dbFacade.openSessionNoCache();
			Object result;
			try {
				// Only non-GET requests start a transaction here; a GET handler that writes, like
				// ensureLockIsMarkedPaired, begins its own.
				if (op != RestOp.GET) {
					DbFacade.beginTransactionIfNotActive(session);
				}
				result = handle(method, op, request, session, cleanupRunnables);

				// The result's runtime type picks the encoding: String as UTF-8 text,
				// InputStreamResult as a copied stream, AcceptedResult as an empty 202, anything
				// else as Gson JSON. Content length is set from the encoded bytes before the body
				// is written.
				if (result instanceof String) {
					response.setContentType(STRING_CONTENT_TYPE);
					String stringResult = (String) result;
					if (logger.isDebugEnabled()) {
						logger.debug("String: " + stringResult);
					}
					byte[] bytesResult = stringResult.getBytes("UTF-8");
					response.setContentLength(bytesResult.length);
					out = response.getOutputStream();
					out.write(bytesResult);
				} else if (result instanceof InputStreamResult) {
					// The stream is closed in finally even if the copy fails, which releases file
					// handles such as the FileInputStream from firmwareContainer.
					InputStreamResult inputStreamResult = (InputStreamResult) result;
					try {
						if (inputStreamResult.contentDisposition != null) {
							response.setHeader("Content-disposition", inputStreamResult.contentDisposition);
						}
						String contentType = inputStreamResult.contentType == null ? "application/binary" : inputStreamResult.contentType;
						response.setContentType(contentType);
						if (inputStreamResult.contentLength != null) {
							response.setContentLength(inputStreamResult.contentLength);
						}
						out = response.getOutputStream();
						long len = Streams.copy(inputStreamResult.inputStream, out);
						out.flush();
						if (logger.isTraceEnabled()) {
							logger.trace(String.format("Method: %s InputStreamResult: contentType=%s len=%s", method, contentType, len));
						}
					} finally {
						inputStreamResult.inputStream.close();
					}
				} else if (result instanceof AcceptedResult) {
					response.setContentLength(0);
					response.setStatus(HttpServletResponse.SC_ACCEPTED);
					out = response.getOutputStream();
					out.flush();
				} else {
					// A null handler result also lands here and is written as the JSON text null.
					response.setContentType(JSON_CONTENT_TYPE);
					String jsonStr = gson.toJson(result);
					byte[] bytesResult = jsonStr.getBytes("UTF-8");
					response.setContentLength(bytesResult.length);
					out = response.getOutputStream();
					out.write(bytesResult);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Method: %s JSON: %s", method, jsonStr));
					}
				}
			
				// Commits after the body is written, so a commit failure is reported through the
				// catch blocks below while the response may already be committed.
				if(DbFacade.transactionActive(session)) {
					DbFacade.flushAndCommit(session);
				}
			} finally {
				for (Runnable runnable : cleanupRunnables) {
					try {
						runnable.run();
					} catch (Exception e) {
						logger.warn(e, e);
					}
				}
				// A failed close is only logged, so it cannot replace the handler's outcome.
				try {
					dbFacade.closeSession(session);
				} catch (Exception e) {
					logger.warn(e, e);
				}
			}
		} catch (HttpStatusCodeException e) {
			// A status exception carrying content writes that content as the body with its status;
			// one without content goes through sendError with the exception text.
			logger.warn("offending URI: " + requestURI);
			logger.warn(e);
			if (e.getContent() != null) {
				response.setStatus(e.getStatusCode());
				out = response.getOutputStream();
				out.write(e.getContent().getBytes("UTF-8"));
			} else {
				response.sendError(e.getStatusCode(), e.toString());
			}
		} catch (ApiSessionInvalidTokenException e) {
			// Invalid and expired session tokens both answer 410 Gone.
			logger.warn(e);
			response.sendError(HttpServletResponse.SC_GONE, e.toString());
		} catch (ApiSessionExpiredTokenException e) {
			logger.warn(e);
			response.sendError(HttpServletResponse.SC_GONE, e.toString());
		} catch (ConstraintViolationException e) {
			logger.warn(e);
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.toString());
		} catch (LicenseException e) {
			logger.warn(e);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, e.toString());
		} catch (Exception e) {
			// Client-side I/O problems are logged as warnings rather than errors; both kinds still
			// get a 500 if nothing has been sent yet.
			if (isClientIoFailure(e)) {
				logger.warn("offending URI: " + requestURI + " - client I/O failure (disconnect or idle timeout reading request): " + e);
			} else {
				logger.error(e, e);
			}
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
			}
		} finally {
			// Closes the output stream on every path where one was obtained, including error
			// responses that wrote content.
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Tries prefixes of the path from longest to shortest and returns the first one registered for
	 * the verb, so the most specific route wins. Example: GET /fw/X_1_a.bin tries the full string,
	 * then ever shorter ones, until /fw/ matches firmwareContainer. Returns null when no prefix
	 * matches, including for an empty path.
	 */
	@CheckForNull
	private Method getRestMethod(@NonNull String method, @NonNull RestOp op) {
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

	/**
	 * Calls the routed method reflectively with this servlet, the request, the session and the
	 * cleanup list.
	 */
	private Object handle(@NonNull String method, @NonNull RestOp op, HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		Method m = getRestMethod(method, op);
		if (m == null) {
			throw new BadRequestException("Unknown op/method: " + op + " " + method);
		}

		try {
			return m.invoke(this, request, session, cleanupRunnables);
		} catch(InvocationTargetException e) {
			// Unwraps the handler's own exception so doRestOp's catch blocks can map it to a
			// status; an Error cause stays wrapped and ends up as a 500.
			Throwable cause = e.getCause();
			if(cause instanceof Exception) {
				throw (Exception) cause;
			} else {
				throw e;
			}
		}
	}

	/**
	 * Distinguishes client-side I/O failures (peer disconnect mid-body,
	 * idle-read timeout, etc.) from ordinary server bugs for log-level
	 * purposes. Walks the cause chain because the I/O failure may be wrapped
	 * in other exceptions.
	 */
	static boolean isClientIoFailure(Throwable e) {
		// An IOException or TimeoutException at any depth of the cause chain counts, so a wrapped
		// socket timeout is still recognised.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof IOException || t instanceof TimeoutException) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A door without a DevMod is not an Engage door; otherwise the driver's DevMod test decides.
	 */
	static boolean isEngageDoor(@NonNull Door door) {
		DevMod devMod = door.getDevMod();
		if (devMod == null) {
			return false;
		}
		return AllegionEngageDriver.isAllegionEngageDoorDevMod(devMod);
	}
	
	/**
	 * Walks from the node dev to its Engage integration IO controllers and then to their physical
	 * door children, keeping only enabled doors with an Engage DevMod. Returns an empty list when
	 * the node config, its node id or the node dev is missing.
	 */
	static List<Door> getEngageDoorsDirectlyManagedByThisServlet(@NonNull Session session, @CheckForNull NodeConfig nodeConfig) {

		NodeDev nodeDev = nodeConfig != null && nodeConfig.getNodeId() != null? DbFacade.findNodeDevByNodeId(session, nodeConfig.getNodeId()): null;
		List<Door> result = new ArrayList<>();
		if (nodeDev == null) {
			return result;
		}
		for (Dev nodeChild : nodeDev.getPhysicalChildren()) {
			if (nodeChild.getDevType() == DevType.IO_CONTROLLER && nodeChild.getDevMod() == DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION) {
				for (Dev child : nodeChild.getPhysicalChildren()) {
					if (child.getDevType() != DevType.DOOR) {
						continue;
					}
					Door door = ObjectModel.proxySafeCast(child, Door.class);
					if (!isEngageDoor(door)) {
						continue;
					}
					if (!door.getEnabled()) {
						continue;
					}
					result.add(door);
				}
			}
		}
		return result;
	}
	
	/**
	 * True only when the door's physical parent is an IO controller with the Engage integration
	 * DevMod; the session is not read. Doors under any other parent go through the SP-Core proxy
	 * check in the handlers instead.
	 */
	boolean isDirectlyManagedByThisServlet(@NonNull Session session, @NonNull Door door) {
		Dev physicalParent = door.getPhysicalParent();
		if (physicalParent == null) {
			logger.info(Logging.logPrefix(door) + "isDirectlyManagedByThisServlet: " + Logging.toRefString(door) + "returning false: no physicalParent");
			return false;
		}
		if (physicalParent.getDevType() != DevType.IO_CONTROLLER) {
			if(logger.isTraceEnabled()) {
				logger.trace(Logging.logPrefix(door) + "isDirectlyManagedByThisServlet: " + Logging.toRefString(door) + "returning false: physicalParent has DevType: " + physicalParent.getDevType());
			}
			return false;
		}
		if (physicalParent.getDevMod() != DevMod.IO_CONTROLLER_ALLEGION_ENGAGE_INTEGRATION) {
			logger.info(Logging.logPrefix(door) + "isDirectlyManagedByThisServlet: " + Logging.toRefString(door) + "returning false: physicalParent has DevMod: " + physicalParent.getDevMod());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the door's parent as a Controller when it is an IO controller with the SP-Core
	 * Allegion DevMod, else null. The handlers treat null as a door not served here and answer
	 * 400.
	 */
	@CheckForNull
	private Controller managedBySpCoreController(@NonNull Session session, @NonNull Door door) {
		Dev physicalParent = door.getPhysicalParent();
		if (physicalParent == null) {
			logger.info(Logging.logPrefix(door) + "isManagedBySpCoreController: " + Logging.toRefString(door) + "returning false: no physicalParent");
			return null;
		}
		if (physicalParent.getDevType() != DevType.IO_CONTROLLER) {
			logger.info(Logging.logPrefix(door) + "isManagedBySpCoreController: " + Logging.toRefString(door) + "returning false: physicalParent has DevType: " + physicalParent.getDevType());
			return null;
		}
		if (physicalParent.getDevMod() != DevMod.IO_CONTROLLER_Z9_SPCORE_ALLEGION) {
			logger.info(Logging.logPrefix(door) + "isManagedBySpCoreController: " + Logging.toRefString(door) + "returning false: physicalParent has DevMod: " + physicalParent.getDevMod());
			return null;
		}
		return ObjectModel.proxySafeCast(physicalParent, Controller.class);
	}

	/**
	 * Builds a client for the SP-Core controller's web app that forwards the lock's own
	 * Authorization header. Port and scheme come from the controller's embedded config: webApp
	 * first, then webApp2, then the API defaults.
	 */
	@NonNull
	private AllegionEngageServletJsonApi createProxyApi(@NonNull Controller controller, @NonNull String authorization, @NonNull Session session) throws Exception {
		String host = controller.getAddress();
		SpCoreDriverConfig spCoreDriverConfig = Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig,
				daemonGlobals.commandLine, dbFacade.getDbMgr().getObjectModel(), session, SpCoreDriverConfig.class);
		SpCoreEmbeddedConfig spCoreEmbeddedConfig = SpCoreDriverHelper.getSpCoreEmbeddedConfig(
				spCoreDriverConfig.getEmbeddedConfig(), controller, null, logPrefix(controller), false);
		Integer webAppPort = spCoreEmbeddedConfig.getWebAppPort();
		Boolean webAppUseHttps = spCoreEmbeddedConfig.getWebAppUseHttps();
		// Example: webAppPort null and webApp2Port 8443 with webApp2UseHttps true gives https on
		// 8443; a port whose https flag is null gives plain http on that port, with a warning.
		if (webAppPort == null) {
			webAppPort = spCoreEmbeddedConfig.getWebApp2Port();
			webAppUseHttps  = spCoreEmbeddedConfig.getWebApp2UseHttps();
		}
		if (webAppPort != null && webAppUseHttps == null) {
			webAppUseHttps = false;
		}
		if (webAppPort == null) {
			logger.warn(logPrefix(controller) + "Unable to determine web app port of SP-Core, using defaults");
			webAppPort = AllegionEngageServletJsonApi.DEFAULT_PORT;
			webAppUseHttps = AllegionEngageServletJsonApi.DEFAULT_HTTPS;
		}
		int port = webAppPort;
		boolean useHttps = webAppUseHttps;
		if (!useHttps) {
			logger.warn(logPrefix(controller) + "Attempting to use non-https, port="+port);
		}
		AllegionEngageServletJsonApi api = new AllegionEngageServletJsonApi(host, port, useHttps, authorization);

		// the JVM's trusted certificates and host name checks
		if (useHttps) {
			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			registry.register(new Scheme("https", port, sf));

			ClientConnectionManager ccm = new PoolingClientConnectionManager(registry);
			api.bind(new DefaultHttpClient(ccm));
		} else {
			api.bind(new DefaultHttpClient());
		}

		// close the TCP connection after each request
		api.getAdditionalHeaderProperties().put("Connection", "close");

		return api;		
	}

    /**
     * Tells a lock or gateway where to fetch the root CA and gives an HMAC of that certificate
     * under the site key, so the device can check what it downloads. Served only by an HTTP, not
     * HTTPS, server instance.
     */
    @RestMethod(value = "/swordfish/lock/certificates/current", op = RestOp.GET)
    CurrentCertificateInfo certificatesCurrent(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		requireHttp();
		// serialNumber is base-64 of 16 raw bytes. hashType defaults to primary and is only
		// logged, and v is required, but a value other than 2 only draws a warning.
		String serialNumberBase64 = HTTP.getRequiredStringParameter(request, "serialNumber");
		String hashType = HTTP.getOptionalStringParameter(request, "hashType", "primary");
		String apiVersion = HTTP.getRequiredStringParameter(request, "v");

		if (serialNumberBase64.isEmpty()) {
			throw new BadRequestException("Empty serial number");
		}
		
		byte[] serialNumberBytes;
		try {
			serialNumberBytes = new Base64().decode(serialNumberBase64);
		} catch (Exception e) {
			throw new BadRequestException("Invalid base-64 serial number: " + serialNumberBase64);
		}
		// Exactly 16 decoded bytes are required; an empty or wrongly sized value is a 400 before
		// any database work.
		if (serialNumberBytes.length != 16) {
			throw new BadRequestException("Expected serial number to have length of 16: " + serialNumberBytes.length);
		}

		// The hex form is what getSiteKeyAndExternalIdForSerialNumber trims, keeping the text
		// after its first 16 characters as the external id.
		String serialNumber = Bytes.toHexString(serialNumberBytes);

		if(logger.isTraceEnabled()) {
			logger.trace("certificatesCurrent: serialNumber="+serialNumber+" hashType="+hashType+" apiVersion="+apiVersion);
		}
		if(!NullSafe.equals(apiVersion, "2")) {
			logger.warn("Expected apiVersion to be 2: " + apiVersion);
		}

		// Looks for a door first and falls back to an Engage controller; an unknown id records a
		// rejected-device event and answers 404.
		SiteKeyAndExternalId siteKeyAndExternalId = getSiteKeyAndExternalIdForSerialNumber(session, serialNumber);
		byte[] siteKeyBytes = siteKeyAndExternalId.siteKeyBytes;
		byte[] certBytes = getRootCaDerBytes();

		String hmacBase64;
		try {
			// The HMAC covers the exact DER bytes served by wifiCertificate, keyed with the site
			// key; any failure here becomes a 500.
			byte[] hmacBytes = HMAC.calculateRFC2104HMAC(certBytes, siteKeyBytes);
			hmacBase64 = new String(new Base64().encode(hmacBytes));
			if(logger.isTraceEnabled()) {
				logger.trace("hmacBase64="+hmacBase64);
			}
		} catch (Exception e) {
			throw new RuntimeException("Unable to calculate HMAC: " + e, e);
		}

		String urlBase = request.getScheme() + "://" + request.getServerName() + (request.getServerPort() == 80 ? "" : ":" + request.getServerPort());
		String certificateUrl = urlBase+WIFI_CERTIFICATE_URI + ROOT_CA_DER;
		// Set.add returns false for a URL already warned about, so each over-length URL is logged
		// once per process; the URL is still returned to the lock.
		if (certificateUrl.length() > MAX_CERT_URL_LENGTH_NDE && warnedLongCertificateUrls.add(certificateUrl)) {
			logger.warn("Certificate URL is "+certificateUrl.length()+" characters; locks cannot update their root certificate from a URL over "+ MAX_CERT_URL_LENGTH_NDE +" characters (NDE, MT20W) or over "+ MAX_CERT_URL_LENGTH_OTHER_LOCKS +" (LE, LEB, NDEB, RMRU, CTE, RC): "+certificateUrl);
		}

		CurrentCertificateInfo result = new CurrentCertificateInfo(certificateUrl, hmacBase64);
		// Adds the outgoing HMAC and, when a door was found, marks it as paired; for a controller
		// only the HMAC is added.
		return updateHMACIfEnabled(result, siteKeyAndExternalId, session);
    }
    /** Dedup tracker — warn only once per unique URL so log isn't spammed. */
    private static final Set<String> warnedLongCertificateUrls = ConcurrentHashMap.newKeySet();
    
    /**
     * Serves the root CA DER for the URL built in certificatesCurrent. Whatever file name follows
     * the prefix, the body is the same root CA bytes; the name is only checked for backtracking.
     */
    @RestMethod(value = WIFI_CERTIFICATE_URI, op = RestOp.GET)
    InputStreamResult wifiCertificate(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		requireHttp();
		if (logger.isTraceEnabled()) {
			logger.trace("wifiCertificate: URI: " + request.getRequestURI());
		}
		String filename = request.getRequestURI().substring(WIFI_CERTIFICATE_URI.length());
		if (logger.isTraceEnabled()) {
			logger.trace("wifiCertificate: filename: " + filename);
		}
		HTTP.checkNoBacktracking(filename);
		byte[] certBytes = getRootCaDerBytes();
		return new InputStreamResult(DER_CONTENT_TYPE, new ByteArrayInputStream(certBytes), null, certBytes.length);
	}

    /**
     * Alias route returning the same reply as certificatesCurrent.
     */
    @RestMethod(value = "wss/current", op = RestOp.GET)
    CurrentCertificateInfo certificatesCurrent_wss(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
    	return certificatesCurrent(request, session, cleanupRunnables);
    }
   
	/**
	 * The two health-check paths share one check, so both lock-facing URL families can be probed.
	 */
	@RestMethod(value = "/engageCallback/health-check", op = RestOp.GET)
	String engageCallbackHealthCheck(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		return handleHealthCheck();
	}

	@RestMethod(value = "/swordfish/lock/health-check", op = RestOp.GET)
	String swordfishHealthCheck(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		return handleHealthCheck();
	}

	/**
	 * Last parsed config per door external id, written by config() and read by db() and audit().
	 * It is static, so every servlet instance shares it, and every access synchronizes on the map
	 * itself.
	 */
	@GuardedBy("edgeDeviceParametersConfig_ByExternalId")
	static Map<String, EdgeDeviceParametersConfig> edgeDeviceParametersConfig_ByExternalId = new HashMap<>();
    
	/**
	 * Fixed to true, so db() streams the SP-Core reply through instead of parsing it.
	 */
	static final boolean						STREAM_DB_REQUEST						= true;
	static final boolean					REQUIRE_CONTENT_LENGTH_FOR_DB_REQUEST	= true;
    /**
     * Accepts a lock's parameter upload. It authenticates, reads and HMAC-checks the JSON and
     * caches it. It then either forwards the body to the SP-Core controller or records firmware
     * versions, MAC, serial number and battery voltage as device state. Requires HTTPS unless
     * plain HTTP is allowed.
     */
    @RestMethod(value = "/swordfish/lock/Config", op = RestOp.PUT)
	String config(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		requireHttps("config");
		
		DoorAndSiteKey doorAndSiteKey = checkAuthorizationHeader(request, session);
		String logPrefix = logPrefix(doorAndSiteKey.door);

		ServletInputStream inputStream = request.getInputStream();
		if(inputStream == null) {
			throw new BadRequestException();
		}

		// With raw capture off this is the request stream itself; with it on, bytes read below are
		// also copied to a capture file.
		InputStream body = teeAndLog(inputStream, doorAndSiteKey.door.getExternalId(), "Config", "req", request.getContentLength());

		String jsonStr = Streams.readAllToString(body);
		if(logger.isDebugEnabled()) {
			logger.debug(logPrefix + "config:  jsonStr: " + jsonStr);
		}
		EdgeDeviceParametersConfig edgeDeviceParametersConfig;
		try {
			edgeDeviceParametersConfig = gson.fromJson(jsonStr, EdgeDeviceParametersConfig.class);
		} catch(Exception e) {
			throw new BadRequestException("Unable to parse JSON: " + e, e);
		}
		
		// Verified before caching, so a rejected body is not stored. A door whose DoorConfig has
		// no key ref yet is let through by verifyHMACIfEnabled and is cached.
		verifyHMACIfEnabled(edgeDeviceParametersConfig, jsonStr, doorAndSiteKey, session);
		// Cached before the proxy check, so proxied doors also leave an entry here.
		synchronized (edgeDeviceParametersConfig_ByExternalId) {
			edgeDeviceParametersConfig_ByExternalId.put(doorAndSiteKey.door.getExternalId(), edgeDeviceParametersConfig);
		}
		
		Door door = doorAndSiteKey.door;
		// Proxy branch: the raw JSON and the lock's Authorization header go unchanged to the
		// SP-Core controller, and nothing is recorded locally.
		if(!isDirectlyManagedByThisServlet(session, door)) {
			Controller spCoreController = managedBySpCoreController(session, door);
			if(spCoreController != null) {
				AllegionEngageServletJsonApi proxyApi = createProxyApi(spCoreController, request.getHeader("Authorization"), session);
				logger.info(logPrefix + "config: invoking proxy API on " + new ControllerRef(spCoreController) + " with "+proxyApi.getConnectionParams());
				try {
					proxyApi.lock.putConfig(jsonStr);
				} catch (HttpStatusCodeException e) {
					logger.warn(logPrefix + "config: "+e);
					// Controller 4xx replies reach the lock as the same status without the body;
					// 5xx replies, I/O errors and other failures become 503.
					if(e.getStatusCode() >= 400 && e.getStatusCode() <= 499) {
						throw new HttpStatusCodeException(e.getStatusCode());
					} else {
						throw new ServiceUnavailableException(e);
					}
				} catch (IOException e) {
					logger.warn(logPrefix + "config: "+e);
					throw new ServiceUnavailableException(e);
				} catch (Exception e) {
					logger.warn(logPrefix + "config: "+e, e);
					throw new ServiceUnavailableException(e);
				}
				return "";
			} else {
				throw new BadRequestException("Not managed by this Servlet or any SP-Core Controller");
			}
		}
		// A missing or unparsable main voltage stays null rather than failing the upload.
		Double batteryVoltage = null;
		if (edgeDeviceParametersConfig.batteryVoltages != null) {
			if (edgeDeviceParametersConfig.batteryVoltages.main != null) {
				try {
					batteryVoltage = Double.parseDouble(edgeDeviceParametersConfig.batteryVoltages.main.trim());
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug(logPrefix + "config: unable to parse batteryVoltages.main: " + edgeDeviceParametersConfig.batteryVoltages.main.trim());
					}
				}
			}
		}
		String macAddress = null;
		String firmwareVersion = null;
		String firmwareVersion_CRED_READER_SOFTWARE_VERSION = null;
		String firmwareVersion_EXTERNAL_0 = null;
		String firmwareVersion_EXTERNAL_1 = null;
		String firmwareVersion_EXTERNAL_2 = null;
		String firmwareVersion_EXTERNAL_3 = null;
		String firmwareVersion_EXTERNAL_4 = null;
		// Firmware fields map onto device aspects: main to SOFTWARE_VERSION, credReader to
		// CRED_READER_SOFTWARE_VERSION, then lock, mainBootloader, credReaderBootloader, ble and
		// wifi to EXTERNAL_0 through EXTERNAL_4. Without firmwareVersions all stay null.
		if (edgeDeviceParametersConfig.firmwareVersions != null) {
			FirmwareVersions firmwareVersions = edgeDeviceParametersConfig.firmwareVersions;
			macAddress = firmwareVersions.macAddress;
			firmwareVersion = firmwareVersions.main;
			firmwareVersion_CRED_READER_SOFTWARE_VERSION = firmwareVersions.credReader;
			firmwareVersion_EXTERNAL_0 = firmwareVersions.lock;
			firmwareVersion_EXTERNAL_1 = firmwareVersions.mainBootloader;
			firmwareVersion_EXTERNAL_2 =  firmwareVersions.credReaderBootloader;
			firmwareVersion_EXTERNAL_3 = firmwareVersions.ble;
			firmwareVersion_EXTERNAL_4 = firmwareVersions.wifi;
		}
		String serialNumber = null;
		if(edgeDeviceParametersConfig.lockParameters != null) {
			LockParameters lockParameters = edgeDeviceParametersConfig.lockParameters;
			serialNumber = lockParameters.lockSerialNum;
		}
		// All deltas go in one call, null ones included; how a null value is applied is decided
		// inside changeDevAspectState.
		dbFacade.changeDevAspectState(logPrefix, session, door,
						new DataDelta(DevAspect.MAC_ADDRESS, macAddress),
						new DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion),
						new DataDelta(DevAspect.CRED_READER_SOFTWARE_VERSION, firmwareVersion_CRED_READER_SOFTWARE_VERSION),
						new DataDelta(DevAspect.EXTERNAL_0, firmwareVersion_EXTERNAL_0),
						new DataDelta(DevAspect.EXTERNAL_1, firmwareVersion_EXTERNAL_1),
						new DataDelta(DevAspect.EXTERNAL_2, firmwareVersion_EXTERNAL_2),
						new DataDelta(DevAspect.EXTERNAL_3, firmwareVersion_EXTERNAL_3),
						new DataDelta(DevAspect.EXTERNAL_4, firmwareVersion_EXTERNAL_4),
						new DataDelta(DevAspect.SERIAL_NUMBER, serialNumber),
						new CookedValueDelta(DevAspect.BATTERY_LEVEL, batteryVoltage));
		
		if(logger.isDebugEnabled()) {
			logger.debug("config: " + edgeDeviceParametersConfig);
		}
		return "";
	}

    /**
     * Returns the access database for a lock; the text after /swordfish/lock/db/ in the URI is the
     * lock's current database timestamp. Direct doors get a freshly built, HMAC-signed DbRequest,
     * and SP-Core doors get the controller's reply streamed through.
     */
    @RestMethod(value = "/swordfish/lock/db/", op = RestOp.GET)
    Object db(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
    	requireHttps("db");
		
    	DoorAndSiteKey doorAndSiteKey = checkAuthorizationHeader(request, session);
		String logPrefix = logPrefix(doorAndSiteKey.door);

		String requestURI = request.getRequestURI();
		if(logger.isDebugEnabled()) {
			logger.debug(logPrefix + "db: URI: " + requestURI);
		}
		// Example: /swordfish/lock/db/ABC gives dbTimestamp ABC; no format check is made here.
		String dbTimestamp = requestURI.substring("/swordfish/lock/db/".length());
		if(logger.isDebugEnabled()) {
			logger.debug(logPrefix + "db: dbTimestamp: " + dbTimestamp);
		}

		Door door = doorAndSiteKey.door;
		if(!isDirectlyManagedByThisServlet(session, door)) {
			Controller spCoreController = managedBySpCoreController(session, door);
			if(spCoreController != null) {
				AllegionEngageServletJsonApi proxyApi = createProxyApi(spCoreController, request.getHeader("Authorization"), session);
				logger.info(logPrefix + "db: invoking proxy API on " + new ControllerRef(spCoreController) + " with "+proxyApi.getConnectionParams());
				try {
					if (STREAM_DB_REQUEST) {
						InputStream_ContentLength_Tuple tuple = teeAndLog(proxyApi.lock.getDb_Stream(dbTimestamp), door, "db", "resp");
						// A reply without a length is refused; the RuntimeException is caught
						// below and becomes a 503.
						if (tuple.getContentLength() == null) {
							throw new RuntimeException("missing content length");
						}
						// Pairing is marked only after the controller answered, so a failed
						// forward leaves the door unchanged.
						ensureLockIsMarkedPaired(doorAndSiteKey, session);
						return new InputStreamResult(JSON_CONTENT_TYPE, tuple);
					} else if (LOG_RAW_JSON_TO_FILES) {
						logger.warn("LOG_RAW_JSON_TO_FILES="+LOG_RAW_JSON_TO_FILES+", STREAM_DB_REQUEST=true: logging not supported in this combination");
					}
					DbRequest dbRequest = proxyApi.lock.getDb(dbTimestamp);
					ensureLockIsMarkedPaired(doorAndSiteKey, session);
					return dbRequest;
				} catch (HttpStatusCodeException e) {
					logger.warn(logPrefix + "db: "+e);
					if(e.getStatusCode() >= 400 && e.getStatusCode() <= 499) {
						throw new HttpStatusCodeException(e.getStatusCode());
					} else {
						throw new ServiceUnavailableException(e);
					}
				} catch (IOException e) {
					logger.warn(logPrefix + "db: "+e);
					throw new ServiceUnavailableException(e);
				} catch (Exception e) {
					logger.warn(logPrefix + "db: "+e, e);
					throw new ServiceUnavailableException(e);
				}
			} else {
				throw new BadRequestException("Not managed by this Servlet or any SP-Core Controller");
			}
		}
		
		// The cached config can be absent, for example after a restart and before the lock's next
		// config PUT; the build then continues with null.
		EdgeDeviceParametersConfig edgeDeviceParametersConfig = null;
		synchronized (edgeDeviceParametersConfig_ByExternalId) {
			edgeDeviceParametersConfig = edgeDeviceParametersConfig_ByExternalId.get(doorAndSiteKey.door.getExternalId());
			if(edgeDeviceParametersConfig == null) {
				logger.warn(logPrefix + "db: No EdgeDeviceParametersConfig found for externalId="+door.getExternalId());
			}
		}

		// Tells the tracker which database versions the lock reports holding: the one in the URL
		// and, when known, nextDbVersionTimestamp from its last config.
		UserIdTracker userIdTracker = openUserIdTracker(session, door);
		userIdTracker.onLockHoldsDb(session, dbTimestamp);
		if(edgeDeviceParametersConfig != null && edgeDeviceParametersConfig.lockParameters != null) {
			userIdTracker.onLockHoldsDb(session, edgeDeviceParametersConfig.lockParameters.nextDbVersionTimestamp);
		}
		// Builds the database from the door's current state, the tracker's user ids, the cached
		// config, the site key and the publisher and driver settings.
		DbRequest dbRequest = Domain2AllegionEngage.buildDbRequest(door, userIdTracker, edgeDeviceParametersConfig, doorAndSiteKey.siteKeyBytes, daemonGlobals.daemonConfig.getAllegionEngageWebServicePublisherConfig().getOverrideDbDownloadIntervalMinutes(), daemonGlobals.daemonConfig.getAllegionEngageDriverConfig(), session);
		// Stores the user id assignments used in this DbRequest, so saveAudits can later map ids
		// in audits back to credentials.
		userIdTracker.writeUserIds(session, dbRequest);

		if(logger.isTraceEnabled()) {
			logger.trace(logPrefix + "db: DbRequest: " + dbRequest);
		}
		
		// Falls back to the JVM default zone when the door has no time zone.
		String timeZone = Domain2AllegionEngage.getTimeZone(door);
		DateTimeZone dateTimeZone = null;
		if(timeZone != null) {
			dateTimeZone = DateTimeZone.forID(timeZone);
		} else {
			dateTimeZone = DateTimeZone.getDefault();
		}
		commStateTracker.onDbRequestedAndSent(door, dbRequest.dbDownloadTime, dateTimeZone, session);
		// The HMAC is added after the comm state update and before capture, so the captured file
		// holds the signed reply.
		dbRequest = updateHMACIfEnabled(dbRequest, doorAndSiteKey, session);
		
		logRawJsonToFile(gson.toJson(dbRequest), door.getExternalId(), "db", "resp");

		// Commits here, before doRestOp writes the JSON, so the tracker and pairing writes are
		// stored before the lock receives the database.
		if(DbFacade.transactionActive(session)) {
			DbFacade.flushAndCommit(session);
		}
		return dbRequest;
    }

    /**
     * Accepts a batch of lock audits and answers 202. For direct doors saveAudits turns them into
     * Evts using the cached config; for SP-Core doors the raw JSON is forwarded.
     */
    @RestMethod(value="/swordfish/lock/audit", op=RestOp.POST)
    AcceptedResult audit(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
    	requireHttps("audit");
		
    	DoorAndSiteKey doorAndSiteKey = checkAuthorizationHeader(request, session);
		String logPrefix = logPrefix(doorAndSiteKey.door);

		ServletInputStream inputStream = request.getInputStream();
		if(inputStream == null) {
			throw new BadRequestException();
		}
		
		InputStream body = teeAndLog(inputStream, doorAndSiteKey.door.getExternalId(), "audit", "req", request.getContentLength());
		
		String jsonStr = Streams.readAllToString(body);
		if(logger.isDebugEnabled()) {
			logger.debug(logPrefix + "audit:  jsonStr: " + jsonStr);
		}
		EdgeDeviceAudits edgeDeviceAudits;
		try {
			edgeDeviceAudits = gson.fromJson(jsonStr, EdgeDeviceAudits.class);
		} catch(Exception e) {
			throw new BadRequestException("Unable to parse JSON: " + e, e);
		}

		// The HMAC check runs before the proxy branch, so forwarded audits are also checked here
		// and update the stored timestamp.
		verifyHMACIfEnabled(edgeDeviceAudits, jsonStr, doorAndSiteKey, session);
		Door door = doorAndSiteKey.door;
		if(!isDirectlyManagedByThisServlet(session, door)) {
			Controller spCoreController = managedBySpCoreController(session, door);
			if(spCoreController != null) {
				AllegionEngageServletJsonApi proxyApi = createProxyApi(spCoreController, request.getHeader("Authorization"), session);
				logger.info(logPrefix + "audit: invoking proxy API on " + new ControllerRef(spCoreController) + " with "+proxyApi.getConnectionParams());
				try {
					proxyApi.lock.postAudits(jsonStr);
				} catch (HttpStatusCodeException e) {
					logger.warn(logPrefix + "audit: "+e);
					if(e.getStatusCode() >= 400 && e.getStatusCode() <= 499) {
						throw new HttpStatusCodeException(e.getStatusCode());
					} else {
						throw new ServiceUnavailableException(e);
					}
				} catch (IOException e) {
					logger.warn(logPrefix + "audit: "+e);
					throw new ServiceUnavailableException(e);
				} catch (Exception e) {
					logger.warn(logPrefix + "audit: "+e, e);
					throw new ServiceUnavailableException(e);
				}
				return new AcceptedResult();
			} else {
				throw new BadRequestException("Not managed by this Servlet or any SP-Core Controller");
			}
		}

		EdgeDeviceParametersConfig edgeDeviceParametersConfig = null;
		synchronized (edgeDeviceParametersConfig_ByExternalId) {
			edgeDeviceParametersConfig = edgeDeviceParametersConfig_ByExternalId.get(doorAndSiteKey.door.getExternalId());
			if(edgeDeviceParametersConfig == null) {
				logger.warn(logPrefix + "alert: No EdgeDeviceParametersConfig found for externalId="+door.getExternalId());
			}
		}
		
		// alert=false, so audits configured as WiFi alerts are checked against stored Evts before
		// saving.
		saveAudits(doorAndSiteKey.door, edgeDeviceAudits, false, edgeDeviceParametersConfig, session);

		return new AcceptedResult();
    }

    /**
     * Accepts one asynchronous lock event wrapped in asyncEvent, checks its HMAC, and saves or
     * forwards it as a one-element audit list. A body without asyncEvent is still answered with
     * 202 and is neither saved nor forwarded.
     */
    @RestMethod(value="/swordfish/lock/alert", op=RestOp.POST)
    AcceptedResult alert(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
    	requireHttps("alert");

    	DoorAndSiteKey doorAndSiteKey = checkAuthorizationHeader(request, session);
		String logPrefix = logPrefix(doorAndSiteKey.door);

		ServletInputStream inputStream = request.getInputStream();
		if(inputStream == null) {
			throw new BadRequestException();
		}

		InputStream body = teeAndLog(inputStream, doorAndSiteKey.door.getExternalId(), "alert", "req", request.getContentLength());
		
		String jsonStr = Streams.readAllToString(body);
		if(logger.isDebugEnabled()) {
			logger.debug(logPrefix + "alert:  jsonStr: " + jsonStr);
		}
		EdgeDeviceAudit_AsyncContainer edgeDeviceAudit_AsyncContainer;
		try {
			edgeDeviceAudit_AsyncContainer = gson.fromJson(jsonStr, EdgeDeviceAudit_AsyncContainer.class);
		} catch(Exception e) {
			throw new BadRequestException("Unable to parse JSON: " + e, e);
		}
		
		verifyHMACIfEnabled(edgeDeviceAudit_AsyncContainer, jsonStr, doorAndSiteKey, session);

		if(edgeDeviceAudit_AsyncContainer.asyncEvent != null) {
			EdgeDeviceAudits edgeDeviceAudits = new EdgeDeviceAudits();
			edgeDeviceAudits.audits = new ArrayList<>();
			edgeDeviceAudits.audits.add(edgeDeviceAudit_AsyncContainer.asyncEvent);
			Door door = doorAndSiteKey.door;
			if(!isDirectlyManagedByThisServlet(session, door)) {
				Controller spCoreController = managedBySpCoreController(session, door);
				if(spCoreController != null) {
					AllegionEngageServletJsonApi proxyApi = createProxyApi(spCoreController, request.getHeader("Authorization"), session);
					logger.info(logPrefix + "alert: invoking proxy API on " + new ControllerRef(spCoreController) + " with "+proxyApi.getConnectionParams());
					try {
						proxyApi.lock.postAlert(jsonStr);
					} catch (HttpStatusCodeException e) {
						logger.warn(logPrefix + "alert: "+e);
						if(e.getStatusCode() >= 400 && e.getStatusCode() <= 499) {
							throw new HttpStatusCodeException(e.getStatusCode());
						} else {
							throw new ServiceUnavailableException(e);
						}
					} catch (IOException e) {
						logger.warn(logPrefix + "alert: "+e);
						throw new ServiceUnavailableException(e);
					} catch (Exception e) {
						logger.warn(logPrefix + "alert: "+e, e);
						throw new ServiceUnavailableException(e);
					}
					return new AcceptedResult();
				} else {
					throw new BadRequestException("Not managed by this Servlet or any SP-Core Controller or any SP-Core Controller");
				}
			}
			
			// alert=true: no config is built and no duplicate check is done for this event.
			saveAudits(doorAndSiteKey.door, edgeDeviceAudits, true, null, session);
			
		}
		
		return new AcceptedResult();
    }
	
	/**
	 * Turns lock audits into Evts for a door. A first pass pairs each SUCCESS audit with a
	 * CREDENTIAL-category audit just before it when the two are close in time. The second pass
	 * converts, enriches and saves the rest in order.
	 */
	void saveAudits(@NonNull Door door, @NonNull EdgeDeviceAudits edgeDeviceAudits, boolean alert, @CheckForNull EdgeDeviceParametersConfig edgeDeviceParametersConfig, @NonNull Session session) {
		String logPrefix = logPrefix(door);
		UserIdTracker userIdTracker = openUserIdTracker(session, door);

		String timeZone = Domain2AllegionEngage.getTimeZone(door);
		DateTimeZone dateTimeZone = null;
		if(timeZone != null) {
			dateTimeZone = DateTimeZone.forID(timeZone);
		} else {
			dateTimeZone = DateTimeZone.getDefault();
		}

		// nextSuccessAuditMap maps a credential audit to the SUCCESS that follows it;
		// suppressSuccessAudit holds those SUCCESS audits so they are not saved on their own.
		Map<EdgeDeviceAudit, EdgeDeviceAudit> nextSuccessAuditMap = new HashMap<>();
		Set<EdgeDeviceAudit> suppressSuccessAudit = new HashSet<>();

		EdgeDeviceAudit prevAudit = null;
		for(EdgeDeviceAudit audit: edgeDeviceAudits.audits) {
			AuditCodeAndData auditCodeAndData = audit.getAuditCodeAndData();
			// Example: audits [credential A, SUCCESS B, SUCCESS C] with A and B close in time map
			// A to B and suppress B; C's previous audit is not a credential audit, so C is saved
			// normally.
			if (auditCodeAndData.code == AuditCode.SUCCESS) {
				if (prevAudit != null && prevAudit.getAuditCodeAndData().code != null && prevAudit.getAuditCodeAndData().code.category == AuditCategory.CREDENTIAL) {
					if (AllegionEngageDriver.closeInTime(audit, prevAudit, dateTimeZone)) {
						nextSuccessAuditMap.put(prevAudit, audit);
						suppressSuccessAudit.add(audit);
					}
				}
			}
			prevAudit = audit;
		}

		// For alerts no config is built, and the alert check below short-circuits before
		// configuredAsWifiAlert is reached.
		Config config = alert ? null : Domain2AllegionEngage.toConfig(door, edgeDeviceParametersConfig, daemonGlobals.daemonConfig.getAllegionEngageDriverConfig());

		for(EdgeDeviceAudit audit: edgeDeviceAudits.audits) {
			if (suppressSuccessAudit.contains(audit)) {
				continue;
			}
			boolean potentialDuplicate = false;
			// Only marks the audit; the lookup for a stored match runs after the Evt is built.
			if(!alert && SUPPRESS_AUDITS_WHICH_ARE_CONFIGURED_AS_WIFI_ALERTS && Domain2AllegionEngage.configuredAsWifiAlert(audit.event, config)) {
				potentialDuplicate = true;
				logger.info(logPrefix + "saveAudits: audit event " + audit.event + " is configured as WiFi alert, checking for duplicate");
			}
			EvtBuilder b = null;
			try {
				EdgeDeviceAudit nextSuccessAudit = nextSuccessAuditMap.get(audit);
				b = Domain2AllegionEngage.toEvt(door, audit, nextSuccessAudit, dateTimeZone);
				// Evts the door's configuration says to ignore are dropped before any credential
				// lookup.
				if (DbFacade.ignoreBasedOnConfig(b, door)) {
					continue;
				}
				
				// For a paired credential audit, the following SUCCESS audit's data is a user id.
				// The tracker maps it to a Cred unid, and the Cred is attached only if it belongs
				// to the door's account, replacing the raw data.
				if (nextSuccessAudit != null) {
					AuditCodeAndData nextAuditCodeAndData = null;
					try {
						nextAuditCodeAndData = nextSuccessAudit.getAuditCodeAndData();
					} catch(Exception e) {
						throw new UnconvertableDomainObjectException(e);
					}
					if (nextAuditCodeAndData.data != null) {
						Integer credUnid = userIdTracker.fromUserID(nextAuditCodeAndData.data);
						Cred cred = credUnid == null ? null : session.get(Cred.class, credUnid);
						// An id the tracker cannot map (null unid) leaves the Evt with its raw
						// data and no warning; a unid without a Cred row is warned about.
						if (cred == null) {
							if(credUnid != null) {
								logger.warn(logPrefix + "No Cred found with unid: " + credUnid + " data: " + nextAuditCodeAndData.data);
							}
						} else if(!DbFacade.accountsMatch(cred, door.getAccount())) {
							logger.warn(logPrefix + "Ignoring Cred not belonging to door's account: "+Logging.toRefString(cred));
						} else {
							b.credAndCredHolder(cred);
							b.data(null);
						}
					}
				}
			} catch(UnconvertableDomainObjectException e) {
				// Audits that cannot be converted, including a paired SUCCESS whose code cannot be
				// read, are logged and skipped without stopping the batch.
				logger.warn(logPrefix + "unconvertable: "+new DoorRef(door)+": "+audit+": "+e);
				continue;
			}
			
			boolean isDuplicate = false;
			if(potentialDuplicate) {
				Evt candidateEvt = b.getEvt();
				logger.info(logPrefix + "findDuplicateEvt query: evtCode=" + candidateEvt.getEvtCode() + " evtSubCode=" + candidateEvt.getEvtSubCode()
						+ " hwTime=" + candidateEvt.getHwTime() + " seqNo=" + candidateEvt.getSeqNo()
						+ " externalEvtCodeId=" + candidateEvt.getExternalEvtCodeId() + " externalEvtCodeText=" + candidateEvt.getExternalEvtCodeText()
						+ " externalSubCodeId=" + candidateEvt.getExternalSubCodeId() + " externalSubCodeText=" + candidateEvt.getExternalSubCodeText()
						+ " evtDevRef=" + (candidateEvt.getEvtDevRef() != null ? candidateEvt.getEvtDevRef().getUnid() : null)
						+ " evtControllerRef=" + (candidateEvt.getEvtControllerRef() != null ? candidateEvt.getEvtControllerRef().getUnid() : null)
						+ " evtCredRef=" + (candidateEvt.getEvtCredRef() != null ? candidateEvt.getEvtCredRef().getUnid() : null)
						+ " evtCredHolderRef=" + (candidateEvt.getEvtCredHolderRef() != null ? candidateEvt.getEvtCredHolderRef().getUnid() : null)
						+ " inaccurateHwTime=" + (candidateEvt.getEvtModifiers() != null ? candidateEvt.getEvtModifiers().getInaccurateHwTime() : null));
				// A found match makes this audit be skipped; otherwise it is saved like any other.
				Evt duplicateOfEvt = DbFacade.findDuplicateEvt(session, candidateEvt);
				if(duplicateOfEvt != null) {
					isDuplicate = true;
					logger.info(logPrefix + "Duplicate Evt found (skipping): " + Logging.evtToString(candidateEvt));
					logger.info(logPrefix + "Duplicate of existing Evt:      " + Logging.evtToString(duplicateOfEvt));
				} else {
					logger.info(logPrefix + "No duplicate found, saving Evt: " + Logging.evtToString(candidateEvt));
				}
				
				if(isDuplicate) {
					continue;
				}
			} 
			dbFacade.saveEvt(logPrefix, session, b);
		}
	}
	
	/**
	 * Chooses how lock user ids map to credentials: the sync-state tracker when the driver config
	 * enables it, otherwise ids derived from unids. numDataLayoutsToApplyWhenUnspecified defaults
	 * to 1 without a driver config. The tracker is opened before return, so callers use it at
	 * once.
	 */
	@NonNull
	private UserIdTracker openUserIdTracker(@NonNull Session session, @NonNull Door door) {
		final AllegionEngageDriverConfig allegionEngageDriverConfig = daemonGlobals.daemonConfig.getAllegionEngageDriverConfig();
		int numDataLayoutsToApplyWhenUnspecified = allegionEngageDriverConfig != null ? allegionEngageDriverConfig.getNumDataLayoutsToApplyWhenUnspecified_NullSafe() : 1;
		UserIdTracker result;
		if(allegionEngageDriverConfig != null && NullSafe.equals(allegionEngageDriverConfig.getUseSyncStateForUserIdTracking(), true)) {
			result = new UserIdTracker_SyncState(numDataLayoutsToApplyWhenUnspecified, Logging.logPrefix(door), session, door);
		} else {
			result = new UserIdTracker_FromUnid(numDataLayoutsToApplyWhenUnspecified);
		}
		result.open();
		return result;
	}

    static final String								FIRMWARE_CONTAINER_URI					= "/fw/";
	static final String								FIRMWARE_UPDATE_CONTENT_TYPE			= "application/octet-stream";
    /**
     * Serves a firmware file to a lock over plain HTTP. The path after /fw/ names device type,
     * version and file name, and the matching SoftwareUpdate row selects a file under the software
     * update folder.
     */
    @RestMethod(value = FIRMWARE_CONTAINER_URI, op = RestOp.GET)
	InputStreamResult firmwareContainer(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
		requireHttp();
		if (logger.isDebugEnabled()) {
			logger.debug("firmwareContainer: URI: " + request.getRequestURI());
		}
		String path = request.getRequestURI().substring(FIRMWARE_CONTAINER_URI.length());
		if (logger.isDebugEnabled()) {
			logger.debug("firmwareContainer: path: " + path);
		}
		SamFirmwareInfo parsed;
		try {
			parsed = parseSamFirmwareInfoFromPath(path);
		} catch(ParseException e) {
			logger.warn("firmwareContainer: Unable to parse: "+path);
			throw new BadRequestException(e);
		}
		logger.info("firmwareContainer: deviceType="+parsed.deviceType+" version="+parsed.version+" name="+parsed.name);
		Criteria c = session.createCriteria(SoftwareUpdate.class);
	    // A device model with no DevMod mapping raises a plain Exception, which doRestOp answers
	    // with 500, not 400.
	    DevMod devMod = Domain2AllegionEngage.toDevMod(parsed.deviceType);
	    if(devMod == null) {
	    	throw new Exception("Unsupported deviceType="+parsed.deviceType);
	    }
		c.add(Restrictions.eq(ObjPropertyAuto.SoftwareUpdate.devMod.propertyName, devMod));
		// Rows are fetched by DevMod and then filtered in memory; the first with equal version and
		// file name wins.
		List<SoftwareUpdate> softwareUpdates = c.list();
		
		SoftwareUpdate softwareUpdate = null;
		for(SoftwareUpdate u: softwareUpdates) {
			if(NullSafe.equals(parsed.version, u.getVersionNumber()) && NullSafe.equals(parsed.name, u.getFilename()) && NullSafe.equals(devMod, u.getDevMod())) {
				softwareUpdate = u;
				break;
			}
		}
		
		if(softwareUpdate == null) {
			logger.warn("firmwareContainer: not found: deviceType="+parsed.deviceType+" version="+parsed.version+" name="+parsed.name);
			throw new NotFoundException();
		}
		
		logger.info("firmwareContainer: "+new SoftwareUpdateRef(softwareUpdate));
		
        // The folder comes from the software update config, or is swupdates relative to the
        // working directory when that config is absent.
        String softwareUpdateFolderPath = daemonGlobals.daemonConfig.getSoftwareUpdateConfig()!=null ? daemonGlobals.daemonConfig.getSoftwareUpdateConfig().getSoftwareUpdatePath() : "swupdates";
        
        // Checks the stored path and file name so neither can point to an absolute path or climb
        // out of the update folder.
        if(softwareUpdate.getPath() != null) {
        	HTTP.checkNotAbsolute(softwareUpdate.getPath());
        	HTTP.checkNoBacktracking(softwareUpdate.getPath());
        }
        HTTP.checkNoBacktracking(softwareUpdate.getFilename());
		// A blank stored path falls back to the default path derived from the SoftwareUpdate.
		File fullFolderPath = new File(softwareUpdateFolderPath, NullSafe.isNullOrBlank(softwareUpdate.getPath()) ? SoftwareUpdate.getDefaultPath(softwareUpdate) : softwareUpdate.getPath());
		File fullPathAndFilename = new File(fullFolderPath, softwareUpdate.getFilename());
		if(!fullPathAndFilename.exists()) {
			logger.warn("Does not exist: "+fullPathAndFilename.getAbsolutePath());
			throw new NotFoundException();	
		}
		
		// The stream is closed by doRestOp after copying, and the file length is cast to int for
		// Content-Length.
		return new InputStreamResult(FIRMWARE_UPDATE_CONTENT_TYPE, new FileInputStream(fullPathAndFilename), null, (int) fullPathAndFilename.length());
	}
	
    /**
     * Splits at the first two underscores. Example: A_B_C_D gives device type A, version B and
     * name C_D, so the name may hold underscores but the type and version may not. Fewer than two
     * underscores or an unknown device model raise ParseException.
     */
    static SamFirmwareInfo parseSamFirmwareInfoFromPath(String s) throws ParseException {
    	SamFirmwareInfo result = new SamFirmwareInfo();
    	int firstUnderscore = s.indexOf('_');
    	if(firstUnderscore < 0) {
    		throw new ParseException("Expected first '_'", 0);
    	}
    	int secondUnderscore = s.indexOf('_', firstUnderscore + 1);
    	if(secondUnderscore < 0) {
    		throw new ParseException("Expected second '_'", firstUnderscore);
    	}
    	String deviceTypeStr = s.substring(0, firstUnderscore);
    	String version = s.substring(firstUnderscore + 1, secondUnderscore);
    	String name = s.substring(secondUnderscore + 1);
    	if(logger.isTraceEnabled()) {
    		logger.trace("deviceTypeStr="+deviceTypeStr);
    		logger.trace("version="+version);
    		logger.trace("name="+name);
    	}
    	try {
    		result.deviceType = DeviceModel.forSerializedName(deviceTypeStr, true);
    	} catch(IllegalArgumentException e) {
    		throw new ParseException("Unknown device model: " + deviceTypeStr, 0);
    	}
    	result.version = version;
    	result.name = name;
    	return result;
    }
    
    /**
     * Result of authenticating a lock request: the door and its site's key bytes, used for HMACs
     * and pairing.
     */
    static class DoorAndSiteKey {
		public final Door door;
		public final byte[] siteKeyBytes;

		public DoorAndSiteKey(Door door, byte[] siteKeyBytes) {
			this.door = door;
			this.siteKeyBytes = siteKeyBytes;
		}
    }
    
    /**
     * Result of the certificate lookup, which finds a door or, failing that, a controller; each
     * lookup here sets exactly one of door and controller.
     */
    static class SiteKeyAndExternalId {
    	public final String externalId;
    	public final byte[] siteKeyBytes;
    	@CheckForNull
    	public final Door door;
    	@CheckForNull
    	public final Controller controller;

    	public SiteKeyAndExternalId(String externalId, byte[] siteKeyBytes, @CheckForNull Door door) {
			this(externalId, siteKeyBytes, door, null);
		}

		public SiteKeyAndExternalId(String externalId, byte[] siteKeyBytes, @CheckForNull Door door, @CheckForNull Controller controller) {
			this.externalId = externalId;
			this.siteKeyBytes = siteKeyBytes;
			this.door = door;
			this.controller = controller;
		}
    }

    /**
     * Authenticates a lock. A missing header gives 401, an unparsable one 400, an unknown lock
     * 404, and a header that does not verify against the site key 401.
     */
    @NonNull
    DoorAndSiteKey checkAuthorizationHeader(@NonNull HttpServletRequest request, @NonNull Session session) throws HttpStatusCodeException {
		String authorizationString = request.getHeader("Authorization");
		if (authorizationString == null) {
			logger.warn("checkAuthorizationHeader: Expected header: Authorization");
			throw new UnauthorizedException();
		}
		if(logger.isTraceEnabled()) {
			logger.trace("checkAuthorizationHeader: authorizationString length: "+authorizationString.length());
		}
		AllegionEngageServletAuthorization authorization = AllegionEngageServletAuthorization.parse(authorizationString);
		if(authorization == null) {
			throw new BadRequestException("Unable to parse authorization: " + authorizationString);
		}
		// The door is looked up from the serial number in the header before verification, because
		// the key needed to verify belongs to that door's site.
		DoorAndSiteKey result = getDoorAndSiteKeyForLongSerialNumber(session, authorization.lockSerialNumber);
		if (!authorization.verify(result.siteKeyBytes)) {
			throw new UnauthorizedException();
		}
		return result;
    }
    
	/**
	 * Takes the text after the first 16 characters of the long serial number, lowercased, as the
	 * door's external id, then loads its site's encryption key. Each missing link (door, site, key
	 * ref, key, key bytes) is a 404. Only a missing door also records a rejected-device event. A
	 * serial shorter than 16 characters throws StringIndexOutOfBoundsException.
	 */
	@NonNull
	DoorAndSiteKey getDoorAndSiteKeyForLongSerialNumber(@NonNull Session session, @NonNull String longSerialNumber) throws NotFoundException {
		// the external id is the last 16 chars
		String externalId = longSerialNumber.substring(16).toLowerCase();
		Dev dev = DbFacade.findDevByExternalId(session, externalId, DevPlatform.ALLEGION_ENGAGE, DevType.DOOR);
		if(dev == null) {
			saveUnknownControllerRejectedEvtIfNeeded(externalId);
			throw new NotFoundException("No Dev found with externalId=" + externalId);
		}
		if(dev.getDevType() != DevType.DOOR) {
			throw new NotFoundException("Expected Dev found with externalId=" + externalId + " to be of DevType DOOR: " + new DevRef(dev));
		}
		Site site = dev.getSite();
		if (site == null) {
			throw new NotFoundException("Missing Site: " + new DevRef(dev));
		}
		EncryptionKeyRef encryptionKeyRef = site.getEncryptionKeyRef();
		if (encryptionKeyRef == null) {
			throw new NotFoundException("Missing EncryptionKeyRef: " + new DevRef(dev) + " " + new SiteRef(site));
		}
		EncryptionKey encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRef);
		if (encryptionKey == null) {
			throw new NotFoundException("Missing EncryptionKey: " + new DevRef(dev) + " " + new SiteRef(site) + " " + new EncryptionKeyRefRef(encryptionKeyRef));
		}
		byte[] siteKeyBytes = encryptionKey.getBytes();
		if(siteKeyBytes == null) {
			throw new NotFoundException("Missing EncryptionKey bytes: " + new DevRef(dev) + " " + new SiteRef(site) + " " + new EncryptionKeyRefRef(encryptionKeyRef));
		}
		return new DoorAndSiteKey(ObjectModel.proxySafeCast(dev, Door.class), siteKeyBytes);
	}
	
	/**
	 * Same id rule as above, but when no Engage door matches it looks for an Engage Controller
	 * with that external id and uses the first one found, with its site's key.
	 */
	@NonNull
	SiteKeyAndExternalId getSiteKeyAndExternalIdForSerialNumber(@NonNull Session session, @NonNull String longSerialNumber) throws NotFoundException {
		// the external id is the last 16 chars
		String externalId = longSerialNumber.substring(16).toLowerCase();
		Dev dev = DbFacade.findDevByExternalId(session, externalId, DevPlatform.ALLEGION_ENGAGE, DevType.DOOR);
		if(dev != null) {
			Site site = dev.getSite();
			if (site == null) {
				throw new NotFoundException("Missing Site for Dev: externalId=" + externalId);
			}
			byte[] siteKeyBytes = getSiteKeyBytesFromSite(session, site, "Dev externalId=" + externalId);
			return new SiteKeyAndExternalId(externalId, siteKeyBytes, ObjectModel.proxySafeCast(dev, Door.class));
		}
		Criteria criteria = session.createCriteria(Controller.class)
				.add(Restrictions.eq("externalId", externalId))
				.add(Restrictions.eq("devPlatform", DevPlatform.ALLEGION_ENGAGE));
		@SuppressWarnings("unchecked")
		List<Controller> controllers = criteria.list();
		if(controllers.isEmpty()) {
			saveUnknownControllerRejectedEvtIfNeeded(externalId);
			throw new NotFoundException("No Dev or Controller found with externalId=" + externalId + " or longSerialNumber=" + longSerialNumber);
		}
		Controller controller = controllers.get(0);
		Site site = controller.getSite();
		if (site == null) {
			throw new NotFoundException("Missing Site for Controller: " + new ControllerRef(controller));
		}
		byte[] siteKeyBytes = getSiteKeyBytesFromSite(session, site, "Controller " + new ControllerRef(controller));
		// Returns the controller's own stored external id rather than the lowercased lookup value.
		return new SiteKeyAndExternalId(controller.getExternalId(), siteKeyBytes, null, controller);
	}

	/**
	 * Key loading shared by the controller and door paths of the certificate lookup; context only
	 * feeds the 404 messages.
	 */
	@NonNull
	private byte[] getSiteKeyBytesFromSite(@NonNull Session session, @NonNull Site site, @NonNull String context) throws NotFoundException {
		EncryptionKeyRef encryptionKeyRef = site.getEncryptionKeyRef();
		if (encryptionKeyRef == null) {
			throw new NotFoundException("Missing EncryptionKeyRef: " + context + " " + new SiteRef(site));
		}
		EncryptionKey encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRef);
		if (encryptionKey == null) {
			throw new NotFoundException("Missing EncryptionKey: " + context + " " + new SiteRef(site) + " " + new EncryptionKeyRefRef(encryptionKeyRef));
		}
		byte[] siteKeyBytes = encryptionKey.getBytes();
		if(siteKeyBytes == null) {
			throw new NotFoundException("Missing EncryptionKey bytes: " + context + " " + new SiteRef(site) + " " + new EncryptionKeyRefRef(encryptionKeyRef));
		}
		return siteKeyBytes;
	}

	/**
	 * Returns 32 fresh bytes from the strong SecureRandom as base-64, which is 44 characters with
	 * one padding character. Nothing is stored, and getInstanceStrong may block while the platform
	 * gathers entropy.
	 */
	@RestMethod(op = RestOp.POST)
    String newCredentials(HttpServletRequest request, Session session, List<Runnable> cleanupRunnables) throws Exception {
    	final byte[] bytes = new byte[32];
    	SecureRandom.getInstanceStrong().nextBytes(bytes);
    	String base64Key = new String(new Base64().encode(bytes));
    	return base64Key;
    }
    
	/**
	 * The capture root is the log folder relative to the working directory unless the system
	 * property names another; files go to its allegion_engage subfolder.
	 */
	private static final String ROOT_LOG_DIR = System.getProperty("ALLEGION_ENGAGE_RAW_JSON_DIR", "log");
	private static final String JSON_LOG_SUBDIR = "allegion_engage";
	/**
	 * Second resolution in file names, so two captures for the same device, endpoint and direction
	 * within one second get the same name.
	 */
	private static final String JSON_LOG_FILENAME_DATE_FORMAT = "yyyy-MM-dd-HHmmss";

	/**
	 * Deletes raw-JSON capture files in {@code <ROOT_LOG_DIR>/allegion_engage/}
	 * that are older than {@link #RAW_JSON_RETENTION_DAYS}. No-op when the path
	 * doesn't exist. Called once per day from the scheduler registered in the
	 * constructor.
	 */
	static void purgeOldRawJsonLogs() {
		try {
			File logDir = new File(ROOT_LOG_DIR, JSON_LOG_SUBDIR);
			if (!logDir.isDirectory()) {
				return;
			}
			// Example: with 30-day retention, a file last modified 31 days ago is older than the
			// cutoff and deleted, while one from 29 days ago stays.
			long cutoffMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RAW_JSON_RETENTION_DAYS);
			File[] files = logDir.listFiles((d, name) -> name.endsWith(".json"));
			// listFiles returns null on an I/O error, for example if the folder vanished after the
			// check above.
			if (files == null) {
				return;
			}
			int deleted = 0;
			int failed = 0;
			for (File f : files) {
				if (f.lastModified() < cutoffMillis) {
					if (f.delete()) {
						deleted++;
					} else {
						failed++;
						logger.warn("purgeOldRawJsonLogs: failed to delete " + f);
					}
				}
			}
			if (deleted > 0 || failed > 0) {
				logger.info("purgeOldRawJsonLogs: deleted=" + deleted + " failed=" + failed
						+ " retentionDays=" + RAW_JSON_RETENTION_DAYS);
			}
		} catch (Exception e) {
			logger.error("purgeOldRawJsonLogs: " + e, e);
		}
	}

	/**
	 * Builds timestamp.device.endpoint.direction.json under the capture folder, creating the
	 * folder if needed. A failed mkdirs is only logged, and the later write then fails on its own.
	 */
	@NonNull
	private static File rawJsonLogFile(String deviceIdentifyingString, String endpointIdentifyingString, String reqOrRespIdentifyingString) {
		File logDir = new File(ROOT_LOG_DIR, JSON_LOG_SUBDIR);
		if (!logDir.exists() && !logDir.mkdirs()) {
			logger.warn("Failed to create log directory: " + logDir);
		}
		// A new SimpleDateFormat per call, because that class is not thread-safe and requests run
		// concurrently.
		SimpleDateFormat dateFormat = new SimpleDateFormat(JSON_LOG_FILENAME_DATE_FORMAT);
		return new File(logDir, dateFormat.format(new Date()) + "." + deviceIdentifyingString + "." + endpointIdentifyingString + "."+reqOrRespIdentifyingString+".json");
	}
	
	/**
	 * Best-effort write of an already serialized reply; failures are logged and do not reach the
	 * request.
	 */
	static void logRawJsonToFile(String json, String deviceIdentifyingString, String endpointIdentifyingString, String reqOrRespIdentifyingString) {
		if (!LOG_RAW_JSON_TO_FILES) {
			return;
		}
		try {
			Streams.writeToFile(rawJsonLogFile(deviceIdentifyingString, endpointIdentifyingString,reqOrRespIdentifyingString), json.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.error("Failed to log JSON to file for device=" + deviceIdentifyingString + " endpoint=" + endpointIdentifyingString + " reqOrResp="+reqOrRespIdentifyingString+": " + e, e);
		}
	}
	
	/**
	 * Returns a stream that the handler reads as usual while a background thread copies every byte
	 * read into a capture file through a pipe. When capture is off the original stream comes back
	 * unchanged. Closing the tee also closes the pipe's write end, which ends the thread's copy.
	 */
	@NonNull
	static InputStream teeAndLog(@NonNull final InputStream is, final String deviceIdentifyingString, final String endpointIdentifyingString, final String reqOrRespIdentifyingString, final Integer knownContentLength) throws IOException {
		if (!LOG_RAW_JSON_TO_FILES) {
			return is;
		}
		final PipedInputStream streamToLog = new PipedInputStream();
		final TeeInputStream tee = new TeeInputStream(is, new PipedOutputStream(streamToLog), true);
		Runnable runnable = ()->{
			try {
				File f = rawJsonLogFile(deviceIdentifyingString, endpointIdentifyingString,reqOrRespIdentifyingString);
				// A known length lets the copy stop after that many bytes; null or -1 (the servlet
				// value for an unknown length) copies until the pipe closes.
				if (knownContentLength == null || knownContentLength == -1) {
					Streams.copyToFile(streamToLog, f);
				} else {
					Streams.copyToFile(streamToLog, f, knownContentLength);
				}	
			} catch (Exception e) {
				logger.error("Failed to log JSON to file for device=" + deviceIdentifyingString + " endpoint=" + endpointIdentifyingString + " reqOrResp="+reqOrRespIdentifyingString+": " + e, e);
			} finally {
				try {
					streamToLog.close();
				} catch (Exception e2) {
				}
			}
		}; 
		// A new thread per captured stream; it ends when its copy finishes or fails, closing the
		// pipe's read end.
		Thread thread = new Thread(runnable);
		thread.start();
		return tee;
	}

	/**
	 * Stream-and-length variant used for proxied db replies. The long length is narrowed to int
	 * for the copy limit and kept as long in the returned tuple.
	 */
	@NonNull
	static InputStream_ContentLength_Tuple teeAndLog(@NonNull InputStream_ContentLength_Tuple tuple, Dev dev, final String endpointIdentifyingString, final String reqOrRespIdentifyingString) throws IOException {
		if (!LOG_RAW_JSON_TO_FILES) {
			return tuple;
		}
		return new InputStream_ContentLength_Tuple(teeAndLog(tuple.getInputStream(), dev.getExternalId(), endpointIdentifyingString, reqOrRespIdentifyingString, tuple.getContentLength() == null? null: (int) (long) tuple.getContentLength()), tuple.getContentLength());
	}
	
	/**
	 * Log prefix combining Logging's prefix with the door reference, used by the handler messages.
	 */
	static String logPrefix(@NonNull Door door) {
		return Logging.logPrefix(door)+"["+new DoorRef(door)+"] ";
	}
	
	static String logPrefix(@NonNull Controller controller) {
		return Logging.logPrefix(controller)+"["+new ControllerRef(controller)+"] ";
	}

	/**
	 * Adds the outgoing HMAC, stamped with a fresh message timestamp, to the certificate reply for
	 * a known door, then makes sure the door is recorded as paired.
	 */
	@NonNull
	CurrentCertificateInfo updateHMACIfEnabled(@NonNull CurrentCertificateInfo result, @NonNull DoorAndSiteKey doorAndSiteKey, @NonNull Session session) throws NoSuchAlgorithmException, InvalidKeyException {
		// *outgoing* HMACs are calculated on what's being sent back to the lock/door
		String mainSerialNumber = doorAndSiteKey.door.getExternalId();
		JsonHMACBuilder b = new JsonHMACBuilder(gson, mainSerialNumber, doorAndSiteKey.siteKeyBytes);
		b.update(result, getMessageTimestampForHMAC_AsString());
		logger.info(logPrefix(doorAndSiteKey.door) + "updateHMACIfEnabled: updated CurrentCertificateInfo for mainSerialNumber=" + mainSerialNumber);
		ensureLockIsMarkedPaired(doorAndSiteKey, session);
		return result;
	}

	/**
	 * Variant for certificatesCurrent, where the device may be a door or a controller; pairing is
	 * marked only for a door.
	 */
	@NonNull
	CurrentCertificateInfo updateHMACIfEnabled(@NonNull CurrentCertificateInfo result, @NonNull SiteKeyAndExternalId siteKeyAndExternalId, @NonNull Session session) throws NoSuchAlgorithmException, InvalidKeyException {
		// *outgoing* HMACs are calculated on what's being sent back to the lock/door
		String mainSerialNumber = siteKeyAndExternalId.externalId;
		// Example: a 32-character external id keeps its last 16 characters, lowercased; ids of any
		// other length are used as stored.
		if(mainSerialNumber.length() == 32) {
			// reduce a long serial number to its last 16 chars
			mainSerialNumber = mainSerialNumber.substring(16).toLowerCase();
		}
		JsonHMACBuilder b = new JsonHMACBuilder(gson, mainSerialNumber, siteKeyAndExternalId.siteKeyBytes);
		b.update(result, getMessageTimestampForHMAC_AsString());
		
		if(siteKeyAndExternalId.door != null) {
			logger.info(logPrefix(siteKeyAndExternalId.door) + "updateHMACIfEnabled: updated CurrentCertificateInfo for mainSerialNumber=" + mainSerialNumber);
			ensureLockIsMarkedPaired(new DoorAndSiteKey(siteKeyAndExternalId.door, siteKeyAndExternalId.siteKeyBytes), session);
		} else if(siteKeyAndExternalId.controller != null) {
			logger.info(logPrefix(siteKeyAndExternalId.controller) + "updateHMACIfEnabled: updated CurrentCertificateInfo for gateway mainSerialNumber=" + mainSerialNumber);
		} else {
			logger.info("[Gateway:" + siteKeyAndExternalId.externalId + "] updateHMACIfEnabled: updated CurrentCertificateInfo for gateway mainSerialNumber=" + mainSerialNumber);
		}
		
		return result;
	}

	/**
	 * Signs the outgoing database with the door's external id and site key and marks the door
	 * paired.
	 */
	@NonNull
	DbRequest updateHMACIfEnabled(@NonNull DbRequest result, @NonNull DoorAndSiteKey doorAndSiteKey, @NonNull Session session) throws NoSuchAlgorithmException, InvalidKeyException {
		// outgoing HMACs are calculated on what's being sent back to the lock/door
		String mainSerialNumber = doorAndSiteKey.door.getExternalId();
		JsonHMACBuilder b = new JsonHMACBuilder(gson, mainSerialNumber, doorAndSiteKey.siteKeyBytes);
		b.update(result, getMessageTimestampForHMAC_AsString());
		logger.info(logPrefix(doorAndSiteKey.door) + "updateHMACIfEnabled: updated DbRequest for mainSerialxNumber=" + mainSerialNumber);
		ensureLockIsMarkedPaired(doorAndSiteKey, session);
		return result;
	}

	/**
	 * Records pairing by copying the site's encryption key ref onto the door's DoorConfig when it
	 * has none. A door that already has a ref keeps it, even if it differs from the site's. A
	 * missing DoorConfig, site or site ref is logged and leaves the door unchanged.
	 */
	void ensureLockIsMarkedPaired(@NonNull DoorAndSiteKey doorAndSiteKey, @NonNull Session session) {
		DoorConfig doorConfig = doorAndSiteKey.door.getDoorConfig();
		if(doorConfig == null) {
			logger.warn(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: no DoorConfig for "+new DoorRef(doorAndSiteKey.door)+", cannot update");
			return;
		}
		EncryptionKeyRef encryptionKeyRef = doorConfig.getEncryptionKeyRef();
		if(encryptionKeyRef == null) {
			String mainSerialNumber = doorAndSiteKey.door.getExternalId();
			logger.info(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: mainSerialNumber="+mainSerialNumber+": "+ new DoorRef(doorAndSiteKey.door) +" encryptionKeyRef is null, updating");
			Site site = doorAndSiteKey.door.getSite();
			if(site == null) {
				logger.warn(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: no Site for "+new DoorRef(doorAndSiteKey.door)+", cannot update");
				return;
			}
			logger.info(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: "+new SiteRef(site)+" for "+new DoorRef(doorAndSiteKey.door));
			EncryptionKeyRef siteEncryptionKeyRef = site.getEncryptionKeyRef();
			if(siteEncryptionKeyRef == null) {
				logger.warn(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: "+new SiteRef(site)+" has no EncryptioneKeyRef, cannot update "+new DoorRef(doorAndSiteKey.door));
				return;
			}
			logger.info(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: "+new SiteRef(site)+" has "+new EncryptionKeyRefRef(siteEncryptionKeyRef));
			// Starts a transaction when none is open, since GET handlers such as db and
			// certificatesCurrent run without one.
			DbFacade.beginTransactionIfNotActive(session);
			doorConfig.setEncryptionKeyRef(siteEncryptionKeyRef);
			logger.info(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: updating "+new DoorRef(doorAndSiteKey.door)+" to have "+new EncryptionKeyRefRef(siteEncryptionKeyRef)+" from "+new SiteRef(site));
			// The change is committed by the caller's or doRestOp's later commit, not here.
			session.update(doorAndSiteKey.door);
		} else {
			logger.info(logPrefix(doorAndSiteKey.door) + "ensureLockIsMarkedPaired: already marked as paired: "+new DoorRef(doorAndSiteKey.door));
		}
	}

	/**
	 * Returns a reasonably accurate timestamp that is guaranteed to be later
	 * than the last timestamp returned
	 */
	private static Object	mostRecentMessageTimestampGuard	= new Object();
	/**
	 * Last value handed out by getMessageTimestampForHMAC_AsLong; 0 until the first call, and
	 * written only inside that method.
	 */
	@GuardedBy("mostRecentMessageTimestampGuard")
	private static long		mostRecentMessageTimestamp		= 0;
	/**
	 * Formats the tick count as 0x followed by its hex text with the first character of that text
	 * dropped.
	 */
	static String getMessageTimestampForHMAC_AsString() {
		return "0x" + Bytes.toHexString(getMessageTimestampForHMAC_AsLong()).substring(1);
	}

	/**
	 * Ticks are 100-nanosecond units (10,000 per millisecond), counted so that the Unix epoch
	 * equals TICKS_AT_EPOCH.
	 */
	private static final long TICKS_AT_EPOCH = 621355968000000000L;
	private static final long TICKS_PER_MILLISECOND = 10000;

	/**
	 * Returns a tick value greater than the previous one. If the clock still gives the same
	 * millisecond, it sleeps 1 ms under the lock and reads again while other callers wait, so two
	 * calls in one millisecond return values at least 10,000 ticks apart. A clock that went
	 * backwards throws IllegalStateException.
	 */
	@SuppressFBWarnings("SWL_SLEEP_WITH_LOCK_HELD")
	static long getMessageTimestampForHMAC_AsLong() {
		long ts;
		synchronized (mostRecentMessageTimestampGuard) {
			ts = generateMessageTimestampFromSystemClock();
			while (ts == mostRecentMessageTimestamp) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					logger.warn(e, e);
				}
				ts = generateMessageTimestampFromSystemClock();
			}
	
			if (ts < mostRecentMessageTimestamp) {
				logger.warn("ts=                        " + ts);
				logger.warn("mostRecentMessageTimestamp=" + mostRecentMessageTimestamp);
				throw new IllegalStateException("now < mostRecentMessageTimestamp");
			}
			mostRecentMessageTimestamp = ts;
		}
		return ts;
	}
	
	/**
	 * Example: at epoch millisecond 0 the result is TICKS_AT_EPOCH; one second later it is
	 * 10,000,000 ticks higher.
	 */
	static long generateMessageTimestampFromSystemClock() {
		long nowMillisSinceEpoch = System.currentTimeMillis();
		long ticks = TICKS_AT_EPOCH + nowMillisSinceEpoch * TICKS_PER_MILLISECOND;
		return ticks;
	}
	
	/**
	 * Replay guard: per lock external id, the message timestamp of the last incoming body that
	 * passed verification. Shared by all instances and by the config, audit and alert endpoints,
	 * and locked on the map itself.
	 */
	@GuardedBy("mostRecentIncomingHMACTimestamp_ByExternalId")
	static Map<String, Long> mostRecentIncomingHMACTimestamp_ByExternalId = new HashMap<>();

	/**
	 * Checks an audit batch's HMAC with the door's external id and site key, passing the last
	 * accepted timestamp for that id as the bound the new one must exceed. Lookup, check and
	 * update share one lock, so concurrent requests for a lock are checked and recorded one at a
	 * time. A failure is logged and answered with 400.
	 */
	void verifyHMACIfEnabled(@NonNull EdgeDeviceAudits o, @NonNull String jsonWithHMAC, @NonNull DoorAndSiteKey doorAndSiteKey, @NonNull Session session) throws NoSuchAlgorithmException, InvalidKeyException, BadRequestException {
		// incoming HMACs use short mainSerialNumber (last 16 chars of external id)
		String mainSerialNumber = doorAndSiteKey.door.getExternalId();
		byte[] siteKeyBytes = doorAndSiteKey.siteKeyBytes;

		JsonHMACBuilder b = new JsonHMACBuilder(gson, mainSerialNumber, siteKeyBytes);
		// Null when the body has no HMAC parameters or timestamp; in this variant it is then only
		// used in the error message and as the stored value.
		Long messageTimestampLong = o.hmacGeneralParameters == null || o.hmacGeneralParameters.messageTimestamp == null ? null : JsonHMACBuilder.messageTimestampToLong(o.hmacGeneralParameters.messageTimestamp);
		synchronized (mostRecentIncomingHMACTimestamp_ByExternalId) {
			Long messageTimestampMustBeGreaterThan = mostRecentIncomingHMACTimestamp_ByExternalId.get(mainSerialNumber);
			if (!b.verify(o, jsonWithHMAC, messageTimestampMustBeGreaterThan)) {
				try {
					throw new BadRequestException("HMAC verification failed for EdgeDeviceAudits, mainSerialNumber=" + mainSerialNumber +", messageTimestampLong=" + messageTimestampLong + ", messageTimestampMustBeGreaterThan=" + messageTimestampMustBeGreaterThan);
				} catch (BadRequestException e) {
					logger.warn(logPrefix(doorAndSiteKey.door) + e, e);
					throw e;
				}
			}
			mostRecentIncomingHMACTimestamp_ByExternalId.put(mainSerialNumber, messageTimestampLong);
		}
	}

	/**
	 * Same check as for audit batches, applied to a single alert container.
	 */
	void verifyHMACIfEnabled(@NonNull EdgeDeviceAudit_AsyncContainer o, @NonNull String jsonWithHMAC, @NonNull DoorAndSiteKey doorAndSiteKey, @NonNull Session session) throws NoSuchAlgorithmException, InvalidKeyException, BadRequestException {
		// incoming HMACs use short mainSerialNumber (last 16 chars of external id)
		String mainSerialNumber = doorAndSiteKey.door.getExternalId();
		byte[] siteKeyBytes = doorAndSiteKey.siteKeyBytes;

		JsonHMACBuilder b = new JsonHMACBuilder(gson, mainSerialNumber, siteKeyBytes);
		Long messageTimestampLong = o.hmacGeneralParameters == null || o.hmacGeneralParameters.messageTimestamp == null ? null : JsonHMACBuilder.messageTimestampToLong(o.hmacGeneralParameters.messageTimestamp);
		synchronized (mostRecentIncomingHMACTimestamp_ByExternalId) {
			Long messageTimestampMustBeGreaterThan = mostRecentIncomingHMACTimestamp_ByExternalId.get(mainSerialNumber);
			if (!b.verify(o, jsonWithHMAC, messageTimestampMustBeGreaterThan)) {
				try {
					throw new BadRequestException("HMAC verification failed for EdgeDeviceAudit_AsyncContainer, mainSerialNumber=" + mainSerialNumber +", messageTimestampLong=" + messageTimestampLong + ", messageTimestampMustBeGreaterThan=" + messageTimestampMustBeGreaterThan);
				} catch (BadRequestException e) {
					logger.warn(logPrefix(doorAndSiteKey.door) + e, e);
					throw e;
				}
			}
			mostRecentIncomingHMACTimestamp_ByExternalId.put(mainSerialNumber, JsonHMACBuilder.messageTimestampToLong(o.hmacGeneralParameters.messageTimestamp));
		}
	}

	/**
	 * Like the other variants, except that a failed check is allowed when the door's DoorConfig
	 * has no encryption key ref, meaning ensureLockIsMarkedPaired has not yet recorded a pairing.
	 */
	void verifyHMACIfEnabled(@NonNull EdgeDeviceParametersConfig o, @NonNull String jsonWithHMAC, @NonNull DoorAndSiteKey doorAndSiteKey, @NonNull Session session) throws NoSuchAlgorithmException, InvalidKeyException, BadRequestException {
		// incoming HMACs use short mainSerialNumber (last 16 chars of external id)
		String mainSerialNumber = doorAndSiteKey.door.getExternalId();
		byte[] siteKeyBytes = doorAndSiteKey.siteKeyBytes;

		JsonHMACBuilder b = new JsonHMACBuilder(gson, mainSerialNumber, siteKeyBytes);
		Long messageTimestampLong = o.hmacGeneralParameters == null || o.hmacGeneralParameters.messageTimestamp == null ? null : JsonHMACBuilder.messageTimestampToLong(o.hmacGeneralParameters.messageTimestamp);
		synchronized (mostRecentIncomingHMACTimestamp_ByExternalId) {
			Long messageTimestampMustBeGreaterThan = mostRecentIncomingHMACTimestamp_ByExternalId.get(mainSerialNumber);
			if (!b.verify(o, jsonWithHMAC, messageTimestampMustBeGreaterThan)) {
				DoorConfig doorConfigForVerify = doorAndSiteKey.door.getDoorConfig();
				EncryptionKeyRef encryptionKeyRef = doorConfigForVerify == null ? null : doorConfigForVerify.getEncryptionKeyRef();
				if (encryptionKeyRef == null) {
					logger.warn(logPrefix(doorAndSiteKey.door) + "verifyHMACIfEnabled: HMAC verification failed for EdgeDeviceParametersConfig, mainSerialNumber=" + mainSerialNumber + ": " + new DoorRef(doorAndSiteKey.door) + " encryptionKeyRef is null, allowing");
					// Clear stored timestamp so the next lock attempt (with a fresh message timestamp)
					// is not rejected by the "must be greater than" replay-protection check.
					mostRecentIncomingHMACTimestamp_ByExternalId.remove(mainSerialNumber);
					return;
				} else {
					logger.warn(logPrefix(doorAndSiteKey.door) + "verifyHMACIfEnabled: HMAC verification failed for EdgeDeviceParametersConfig, mainSerialNumber=" + mainSerialNumber + ": " + new DoorRef(doorAndSiteKey.door) + " encryptionKeyRef=" + new EncryptionKeyRefRef(encryptionKeyRef));
					try {
						throw new BadRequestException("HMAC verification failed for EdgeDeviceParametersConfig, mainSerialNumber=" + mainSerialNumber +", messageTimestampLong=" + messageTimestampLong + ", messageTimestampMustBeGreaterThan=" + messageTimestampMustBeGreaterThan);
					} catch (BadRequestException e) {
						logger.warn(logPrefix(doorAndSiteKey.door) + e, e);
						throw e;
					}
				}
			}
			mostRecentIncomingHMACTimestamp_ByExternalId.put(mainSerialNumber, JsonHMACBuilder.messageTimestampToLong(o.hmacGeneralParameters.messageTimestamp));
		}
	}

	/**
	 * On an HTTPS server this passes. On an HTTP server the request is answered 404 unless
	 * non-HTTPS requests are allowed; when allowed, a warning is logged only if
	 * obtainCertFromHostAddress is blank.
	 */
	void requireHttps(@NonNull String methodName) throws NotFoundException {
		if(!webServerConfig.isUseHttps()) {
			if(!allowNonHttpsRequests) {
				throw new NotFoundException("Not allowed over HTTP");
			} else if(NullSafe.isNullOrBlank(obtainCertFromHostAddress)) {
				logger.warn(methodName+": ALLOWING OVER INSECURE HTTP");
			}
		}
	}
	
	/**
	 * Opposite gate for the certificate and firmware endpoints: they answer 404 on an HTTPS server
	 * instance.
	 */
	void requireHttp() throws NotFoundException {
		if(webServerConfig.isUseHttps()) {
			throw new NotFoundException("Not allowed over HTTPS");
		}
	}

	// ---- Health check ----
	private String handleHealthCheck() throws Exception {
		// The daemon's health handler must report 200, else 503. With a keystore configured, the
		// keystore must also match the root CA DER. In-memory copies from the certificate
		// bootstrap are compared when both exist, and otherwise the files on disk. If either disk
		// file is missing, that comparison is skipped and the check passes.
		HealthCheckHandler healthCheckHandler = daemonGlobals.healthCheckHandler;
		int statusCode = healthCheckHandler.handleGetHealthCheck(logger);
		if (statusCode != HttpServletResponse.SC_OK) {
			throw new ServiceUnavailableException("Health check failed with status: " + statusCode);
		}
		KeystoreConfig keystoreConfig = webServerConfig.getKeystoreConfig();
		if (keystoreConfig != null && keystoreConfig.getKeystore() != null) {
			byte[] derBytes = AllegionEngageCertificateBootstrap.getRootCaDerBytes();
			KeyStore inMemoryKs = AllegionEngageCertificateBootstrap.getKeyStore(
					new File(keystoreConfig.getKeystore()).getAbsolutePath());
			if (derBytes != null && inMemoryKs != null) {
				try {
					if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(inMemoryKs, derBytes)) {
						logger.error("Health check FAILED: in-memory keystore does not match root CA DER. keystore="
								+ keystoreConfig.getKeystore());
						throw new ServiceUnavailableException("Certificate mismatch: keystore does not match root CA");
					}
				} catch (ServiceUnavailableException e) {
					// Rethrown as is so the mismatch message is not replaced by the generic one
					// below.
					throw e;
				} catch (Exception e) {
					logger.error("Health check FAILED: certificate consistency check error: " + e.getMessage());
					throw new ServiceUnavailableException("Certificate consistency check error");
				}
			} else {
				File keystoreFile = new File(keystoreConfig.getKeystore());
				File rootDerFile = new File(getRootCaDerFolder(), ROOT_CA_DER);
				if (keystoreFile.exists() && rootDerFile.exists()) {
					try {
						if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(
								keystoreFile, keystoreConfig.getKeystorePassword(), rootDerFile)) {
							logger.error("Health check FAILED: keystore does not match root CA DER. keystore="
									+ keystoreConfig.getKeystore() + " rootca=" + rootDerFile.getAbsolutePath());
							throw new ServiceUnavailableException("Certificate mismatch: keystore does not match root CA");
						}
					} catch (ServiceUnavailableException e) {
						throw e;
					} catch (Exception e) {
						logger.error("Health check FAILED: certificate consistency check error: " + e.getMessage());
						throw new ServiceUnavailableException("Certificate consistency check error");
					}
				}
			}
		}
		return "";
	}

	/**
	 * Consulted per external id before a rejected-device event is written.
	 */
	private final UnknownDeviceRejectedTracker unknownControllerRejectedTracker = new UnknownDeviceRejectedTracker();

	/**
	 * Writes an UNKNOWN_CONTROLLER_REJECTED Evt carrying an Engage IO-controller reference and the
	 * external id as data, but only when the tracker allows it for that id.
	 */
	private void saveUnknownControllerRejectedEvtIfNeeded(@NonNull String externalId) {
		if (unknownControllerRejectedTracker.shouldSave(externalId)) {
			EvtDevRef evtDevRef = new EvtDevRef();
			evtDevRef.setDevType(DevType.IO_CONTROLLER);
			evtDevRef.setDevPlatform(DevPlatform.ALLEGION_ENGAGE);
			dbFacade.saveEvt("[Engage] ", new EvtBuilder(EvtCode.UNKNOWN_CONTROLLER_REJECTED)
					.evtDevRef(evtDevRef)
					.data(externalId));
		}
	}
}
