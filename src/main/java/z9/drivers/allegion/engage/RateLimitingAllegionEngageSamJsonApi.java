package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.json.SamApiEngageDevice;
import z9.drivers.allegion.engage.json.SamApiEngageSite;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiSiteSoftware;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webserver.HttpStatusCodeException;

/**
 * Rate-limiting, blackout-aware wrapper around {@link AllegionEngageSamJsonApi}.
 */
@Obfuscate
public class RateLimitingAllegionEngageSamJsonApi
{
    private static final Logger logger =
            UnobfuscatedLoggerFactory.getLogger(RateLimitingAllegionEngageSamJsonApi.class, "z9.drivers.allegion.engage", "RateLimitingAllegionEngageSamJsonApi");

    /** How long after a 401 to blacklist future API calls. Each consecutive 401 increases the time by this amount. */
    static final long BLACKOUT_STEP_MILLIS = 60_000L;

    /** Maximum multiplier for consecutive blackouts. At the cap, the blackout lasts BLACKOUT_STEP_MILLIS * this value. */
    static final int BLACKOUT_MAX_MULTIPLIER = 4;            // 4 * 60s = 4 minutes max

    private final AllegionEngageSamJsonApi api;

    /**
     * Volatile because close() may be called from another thread while a caller sleeps in
     * closingSafeSleep.
     */
    private volatile boolean closing = false;

    private final MultiRateLimitTracker rateLimitTracker;

    /** If our SAM API key is invalid, don't call SAM any more until this time (epoch millis). */
    private long blackoutUntilMillis = 0;

    /** How many 401s in a row have we gotten? */
    private int consecutiveBlackouts = 0;

    /** How long to keep calling SAM with an invalid password before clearing it. */
    private final long clearPasswordAfterMillis;

    /** Epoch millis of the first 401 in the current consecutive streak (reset to 0 on success). */
    private long firstUnauthorizedTimeMillis = 0;

    public RateLimitingAllegionEngageSamJsonApi(AllegionEngageSamJsonApi api)
    {
        // Uses a private rate-limit tracker, and with 0 the password is never due for clearing.
        this(api, null, 0L);
    }

    /** Shares a {@link MultiRateLimitTracker} across multiple API instances for the same SAM account. */
    public RateLimitingAllegionEngageSamJsonApi(AllegionEngageSamJsonApi api, MultiRateLimitTracker sharedRateLimitTracker)
    {
        this(api, sharedRateLimitTracker, 0L);
    }

    /**
     * @param api An AllegionEngageSamJsonApi with which to call SAM in a rate-limiting/backoff/blacklist aware way.
     * @param sharedRateLimitTracker Tracker shared between API instances; null to create a new one.
     * @param clearPasswordAfterMillis How long after the first 401 before the API key should be cleared. 0 = never clear.
     */
    public RateLimitingAllegionEngageSamJsonApi(AllegionEngageSamJsonApi   api,
                                                MultiRateLimitTracker      sharedRateLimitTracker,
                                                long                       clearPasswordAfterMillis)
    {
        this.api = api;
        // A shared tracker makes delayNeeded count calls made through every wrapper that holds it,
        // not just this one.
        this.rateLimitTracker = sharedRateLimitTracker != null ? sharedRateLimitTracker : new MultiRateLimitTracker();
        // Any value of 0 or below turns off shouldClearPassword, because it requires a positive
        // threshold.
        this.clearPasswordAfterMillis = clearPasswordAfterMillis;
    }

    public void close()
    {
        // Only sets the flag. A caller sleeping for the rate limit notices it within 100 ms and
        // throws "closing"; a call already running is not stopped here.
        this.closing = true;
    }

    public void bind(HttpClient httpclient)
    {
        api.bind(httpclient);
    }

    /** @return Underlying API of this {@link RateLimitingAllegionEngageSamJsonApi} wrapper. */
    public AllegionEngageSamJsonApi getApi()
    {
        return api;
    }

    //
    // SAM
    //

    public List<SamApiEngageSite> sites() throws Exception
    {
        return callWithRetries("sites: ", new Callable<List<SamApiEngageSite>>() {
            @Override
            public List<SamApiEngageSite> call() throws Exception {
                return api.sites();
            } });
    }

    /** Like {@link #sites()}, but via {@link #callOnce}. */
    public List<SamApiEngageSite> sitesOnce() throws Exception
    {
        return callOnce("sitesOnce: ", new Callable<List<SamApiEngageSite>>() {
            @Override
            public List<SamApiEngageSite> call() throws Exception {
                return api.sites();
            }
        });
    }

    public String registerSite(final SamApiRegisterSite site) throws Exception
    {
        return callWithRetries("registerSite: ", new Callable<String>() {
            @Override
            public String call() throws Exception {
                return api.registerSite(site);
            } });
    }

    public void updateSite(final String                   siteReference,
                           @NonNull final SamApiUpdateSite site) throws Exception
    {
        callWithRetries("updateSite: ", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                api.updateSite(siteReference, site);
                return null;
            } });
    }

    public void deleteSite(final String siteReference) throws Exception
    {
        callWithRetries("deleteSite: ", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                api.deleteSite(siteReference);
                return null;
            } });
    }

    public List<SamApiEngageDevice> devices(final String siteReference,
                                            final int    page,
                                            final int    items) throws Exception
    {
        return callWithRetries("devices: ", new Callable<List<SamApiEngageDevice>>() {
            @Override
            public List<SamApiEngageDevice> call() throws Exception {
                return api.devices(siteReference, page, items);
            } });
    }

    public List<SamApiSiteSoftware> lookupSiteSoftware() throws Exception
    {
        return callWithRetries("lookupSiteSoftware: ", new Callable<List<SamApiSiteSoftware>>() {
            @Override
            public List<SamApiSiteSoftware> call() throws Exception {
                return api.lookupSiteSoftware();
            } });
    }

    public List<SamFirmwareInfo> firmware(final DeviceModel deviceType,
                                          final int         page,
                                          final int         items) throws Exception
    {
        return callWithRetries("firmware: ", new Callable<List<SamFirmwareInfo>>() {
            @Override
            public List<SamFirmwareInfo> call() throws Exception {
                return api.firmware(deviceType, page, items);
            } });
    }

    //
    // implementation details
    //

    /**
     * @return How long to wait before calling the Allegion Engage SAM API, in ms (immediate = 0, wait 1s = 1000, wait 1.5s = 1500...)
     */
    long getDelayNeededMillis()
    {
        return rateLimitTracker.delayNeeded(System.currentTimeMillis());
    }

    /** Registers the timestamp of the latest REST call with our utility responsible for tracking call timestamps. */
    void recordCallTimestamp()
    {
        rateLimitTracker.add(System.currentTimeMillis());
    }

    /**
     * Is the specified HTTP status code a (likely transient) upstream server failure?
     *
     * @param statusCode HTTP status code.
     * @return true for 5xx status codes.
     */
    static boolean isTransientUpstreamFailure(int statusCode)
    {
        // True for every code of 500 and above, including nonstandard codes above 599.
        return statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR;
    }

    /**
     * Like {@link #callWithRetries}, but without retries.
     *
     * @param logPrefix Should describe the call.
     * @param callable The call to make.
     * @param <T> Call return type
     * @return Call result
     * @throws Exception If the call fails. Also if a blackout is active.
     */
    <T> T callOnce(final String logPrefix, final Callable<T> callable) throws Exception
    {
        final long nowMillis = System.currentTimeMillis();
        if (isInBlackout(nowMillis))
        {
            long remaining = getBlackoutRemainingMillis(nowMillis);
            logger.info(logPrefix + "SAM API blackout active, " + (remaining / 1000) + "s remaining -- skipping call");
            // A skipped call looks like a 401 with the message "blackout active". No request is
            // sent, no timestamp is recorded and the streak does not grow.
            throw new HttpStatusCodeException(HttpStatus.SC_UNAUTHORIZED, "blackout active");
        }

        long mustDelay = rateLimitTracker.delayNeeded(nowMillis);
        if (mustDelay > 0)
        {
            logger.info(logPrefix + "callOnce: mustDelay=" + mustDelay + " ms, sleeping");
            closingSafeSleep(mustDelay);
            logger.info(logPrefix + "callOnce: done sleeping");
            if (this.closing)
            {
                throw new Exception("closing");
            }
        }

        try
        {
            T rv = callable.call();
            // The timestamp is taken after the call returns, so the next call is spaced from the
            // end of this one. Success also ends any 401 streak.
            rateLimitTracker.add(System.currentTimeMillis());
            // don't log success or every HTTP request!
            clearBlackout();
            return rv;
        }
        catch (InterruptedException e)
        {
            // Restore the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw e;
        }
        catch (HttpStatusCodeException e)
        {
            // Failed calls count against the rate limit too.
            rateLimitTracker.add(System.currentTimeMillis());
            if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
            {
                // Only a real 401 from the call extends the blackout, because the blackout check
                // above throws before this try.
                enterBlackout();
            }
            throw e;
        }
        catch (Exception e)
        {
            rateLimitTracker.add(System.currentTimeMillis());   // Timeout can happen; in this case the timestamp
                                                                // will reflect the true latest time of the HTTP call.
            throw e;
        }
    }

    <T> T callWithRetries(final String logPrefix, final Callable<T> callable) throws Exception
    {
        // Set by each catch below and rethrown once the loop exits.
        Exception lastException = null;

        for (int i = 0; i < MAX_RETRIES; i++)
        {
            // Check blackout before delay
            long nowMillis = System.currentTimeMillis();
            // The blackout is checked first so that a blacked-out call never waits for the rate
            // limit.
            if (isInBlackout(nowMillis))
            {
                long remaining = getBlackoutRemainingMillis(nowMillis);
                logger.info(logPrefix + "SAM API blackout active, " + (remaining / 1000) + "s remaining -- skipping call");
                throw new HttpStatusCodeException(HttpStatus.SC_UNAUTHORIZED, "blackout active");
            }
            try
            {
                // Delay before making request if the rate limit requires it
                long mustDelay = rateLimitTracker.delayNeeded(nowMillis);
                if (mustDelay > 0)
                {
                    logger.info(logPrefix + "mustDelay=" + mustDelay + " ms, sleeping");
                    closingSafeSleep(mustDelay);
                    logger.info(logPrefix + "done sleeping");
                    if (this.closing)
                    {
                        // This is thrown inside the try, so the generic catch below logs it and
                        // records a timestamp before it is rethrown.
                        throw new Exception("closing");
                    }
                }

                T rv = callable.call();
                rateLimitTracker.add(System.currentTimeMillis());
                clearBlackout();
                if (i > 0)
                {
                    logger.warn(logPrefix + "success after " + i + " retries");
                }
                return rv;
            }
            catch (InterruptedException e)
            {
                // If we are interrupted, we should abort
                Thread.currentThread().interrupt();
                throw e;
            }
            catch (HttpStatusCodeException e)
            {
                String logMsg = logPrefix + e + " statusCode=" + e.getStatusCode() + AllegionEngageDriver.formatResponseContent(e);
                // Recorded before the status is examined, so 401s and 5xx responses also use up
                // rate-limit capacity.
                rateLimitTracker.add(System.currentTimeMillis());   // Timeout can happen; in this case the timestamp
                                                                    // will reflect the true latest time of the HTTP call.
                if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
                {
                    // Unauthorized: enter blackout
                    logger.warn(logMsg);
                    // Each consecutive 401 lengthens the next blackout; see enterBlackout.
                    enterBlackout();
                }
                else if (isTransientUpstreamFailure(e.getStatusCode()))
                {
                    // Transient upstream server errors. Only log a WARN message.
                    logger.warn(logMsg);
                }
                else
                {
                    // Anything that is neither a 401 nor a 5xx is logged as an error.
                    logger.error(logMsg);
                }
                lastException = e;
            }
            catch (Exception e) {
                logger.warn(logPrefix + e);
                lastException = e;
                // Covers timeouts and the "closing" exception alike.
                rateLimitTracker.add(System.currentTimeMillis());
            }
            // only a single attempt is made
            break;
        }

        if (lastException == null)
        {
            // should not ever get here, but just in case
            throw new RuntimeException("Missing exception");
        }
        else
        {
            throw lastException;
        }
    }

    static final int MAX_RETRIES = 3;
    static final int SLEEP_ON_ERROR = 6 * 1000;

    /**
     * Blackout fields are read and written only inside these synchronized methods, under this
     * object's lock.
     */
    synchronized void enterBlackout()
    {
        // Set only on the first 401 of a streak, so shouldClearPassword measures from the start of
        // the streak and not from the latest 401.
        if (firstUnauthorizedTimeMillis == 0)
        {
            firstUnauthorizedTimeMillis = System.currentTimeMillis();
        }
        consecutiveBlackouts++;
        int multiplier = Math.min(consecutiveBlackouts, BLACKOUT_MAX_MULTIPLIER);
        // Each step adds 60 s: the 1st 401 gives 60 s, the 2nd 120 s, the 3rd 180 s, and the 4th
        // and later 240 s.
        blackoutUntilMillis = System.currentTimeMillis() + (multiplier * BLACKOUT_STEP_MILLIS);
    }

    /**
     * Called after any successful call. It resets the blackout, the multiplier and the
     * clear-password timer together.
     */
    synchronized void clearBlackout()
    {
        blackoutUntilMillis = 0;
        consecutiveBlackouts = 0;
        firstUnauthorizedTimeMillis = 0;
    }

    /** @return Whether clearPasswordAfterMillis is configured and its threshold has been reached. */
    synchronized boolean shouldClearPassword(long nowMillis)
    {
        // Example: with 600000 configured and the first 401 at T, this is true from T+600000 until
        // a success clears the streak.
        return clearPasswordAfterMillis > 0
                && firstUnauthorizedTimeMillis > 0
                && (nowMillis - firstUnauthorizedTimeMillis) >= clearPasswordAfterMillis;
    }

    synchronized boolean isInBlackout(long nowMillis)
    {
        // A value of 0 means no blackout. The comparison is strict, so the blackout is over at
        // exactly blackoutUntilMillis.
        return blackoutUntilMillis > 0 && nowMillis < blackoutUntilMillis;
    }

    synchronized long getBlackoutRemainingMillis(long nowMillis)
    {
        if (!isInBlackout(nowMillis))
        {
            return 0;
        }
        return blackoutUntilMillis - nowMillis;
    }

    synchronized int getConsecutiveBlackouts()
    {
        return consecutiveBlackouts;
    }

    /**
     * Sleep for up to sleep ms, but in 100 ms increments, wake up and check the closing flag.
     *
     * @param sleep How long to sleep, in ms
     * @exception InterruptedException If interrupted while sleeping
     */
    void closingSafeSleep(long sleep) throws InterruptedException
    {
        long total = 0;
        while (total < sleep)
        {
            // Sleeps in whole 100 ms steps, so 250 becomes 300 ms and a value of 0 or less returns
            // at once. The method returns early, without throwing, once closing is set.
            Thread.sleep(100);
            total += 100;
            if (this.closing) return;
        }
    }
}
