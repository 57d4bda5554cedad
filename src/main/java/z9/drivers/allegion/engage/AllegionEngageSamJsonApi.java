/*
 * Calls Allegion's SAM cloud API over REST. Each method builds a path under urlBase and sends it
 * through the invoke, post, put or delete it inherits from JsonApiBase. It then turns the JSON
 * reply into model objects with one shared Gson. The constructor fixes urlBase and puts the API
 * key into the extra request headers before any call is made. Lists are read through TypeTokens so
 * Gson builds typed elements, and dates use the same adapters as the device API, so SAM JSON and
 * device JSON agree.
 */
package z9.drivers.allegion.engage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.List;

import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.json.SamApiEngageDevice;
import z9.drivers.allegion.engage.json.SamApiEngageSite;
import z9.drivers.allegion.engage.json.SamApiRegisterSite;
import z9.drivers.allegion.engage.json.SamApiSiteSoftware;
import z9.drivers.allegion.engage.json.SamApiUpdateSite;
import z9.drivers.allegion.engage.json.SamFirmwareInfo;
import z9.drivers.allegion.engage.json.enums.DeviceModel;
import z9.jsonapi.JsonApiBase;
import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Client of Allegion's SAM cloud API.
 */
@Obfuscate
public class AllegionEngageSamJsonApi
extends JsonApiBase
{
    private static final Logger logger =
            UnobfuscatedLoggerFactory.getLogger(AllegionEngageSamJsonApi.class, "z9.drivers.allegion.engage", "AllegionEngageSamJsonApi");

    /** Request header that carries the SAM API key. */
    static final String API_KEY_HEADER = "X-Api-Key";

    /**
     * One Gson per client, built with the same date adapters as the device API.
     */
    final Gson gson = buildGson();

    public static Gson buildGson()
    {
        return AllegionEngageJsonApi.buildGson();
    }

    final String urlBase;

    public AllegionEngageSamJsonApi(@NonNull String host, int port, boolean useHttps, @CheckForNull String apiKey)
    {
        super(logger, host, port, useHttps, null, null);
        urlBase = (useHttps ? "https" : "http") + "://" + host + ":" + port + "/engage";
        // The key goes into the base class's extra header map under X-Api-Key.
        getAdditionalHeaderProperties().put(API_KEY_HEADER, apiKey);

        // The guard keeps the string concatenation from running when tracing is off.
        if (logger.isTraceEnabled())
        {
            logger.trace("urlBase: " + urlBase);
        }
    }

    //----------------------------------------------------------------------------------------------------
    // GET ../sites

    @NonNull
    public List<SamApiEngageSite> sites()
    throws Exception
    {
        // The anonymous TypeToken keeps the element type that erasure would drop, so each entry
        // becomes a SamApiEngageSite and not a map.
        return gson.fromJson(invoke(urlBase + "/sites"), new TypeToken<List<SamApiEngageSite>>() {}.getType());
    }

    //----------------------------------------------------------------------------------------------------
    // POST ../sites/register

    /** @return The site reference of the new site */
    @NonNull
    public String registerSite(@NonNull SamApiRegisterSite site)
    throws Exception
    {
        // The body is the JSON of site; the reply is read as a JSON string, so a quoted value
        // yields the bare site reference.
        String s = post(urlBase + "/sites/register", gson.toJson(site), AllegionEngageServletJsonApi.JSON_CONTENT_TYPE);
        return gson.fromJson(s, String.class);
    }

    //----------------------------------------------------------------------------------------------------
    // PUT ../sites/{siteReference}

    public void updateSite(@NonNull String siteReference, @NonNull SamApiUpdateSite site)
    throws Exception
    {
        // Sends the JSON of site; nothing from the reply is used.
        put(urlBase + "/sites/" + siteReference, gson.toJson(site), AllegionEngageServletJsonApi.JSON_CONTENT_TYPE);
    }

    //----------------------------------------------------------------------------------------------------
    // DELETE ../sites/{siteReference}

    public void deleteSite(@NonNull String siteReference)
    throws Exception
    {
        delete(urlBase + "/sites/" + siteReference);
    }

    //----------------------------------------------------------------------------------------------------
    // GET ../devices/site/{siteReference}?page=..&items=..

    @NonNull
    public List<SamApiEngageDevice> devices(@NonNull String siteReference, int page, int items)
    throws Exception
    {
        // Paging values are passed through as given: page 2 and items 50 add ?page=2&items=50
        // after the site path.
        String url = urlBase + "/devices/site/" + siteReference + "?page=" + page + "&items=" + items;
        return gson.fromJson(invoke(url), new TypeToken<List<SamApiEngageDevice>>() {}.getType());
    }

    //----------------------------------------------------------------------------------------------------
    // GET ../lookup/sitesoftware

    @NonNull
    public List<SamApiSiteSoftware> lookupSiteSoftware()
    throws Exception
    {
        return gson.fromJson(invoke(urlBase + "/lookup/sitesoftware"), new TypeToken<List<SamApiSiteSoftware>>() {}.getType());
    }

    //----------------------------------------------------------------------------------------------------
    // GET ../firmware/{deviceType}?page=..&items=..

    @NonNull
    public List<SamFirmwareInfo> firmware(@NonNull DeviceModel deviceType, int page, int items)
    throws Exception
    {
        // The path segment is the model's getSerializedName value, not its Java enum constant
        // name.
        String url = urlBase + "/firmware/" + deviceType.getSerializedName() + "?page=" + page + "&items=" + items;
        return gson.fromJson(invoke(url), new TypeToken<List<SamFirmwareInfo>>() {}.getType());
    }
}
