/*
 * Builds the one Gson setup used for ENGAGE JSON: a custom adapter for each of the two date types,
 * and HTML escaping turned off.
 */
package z9.drivers.allegion.engage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import z9.drivers.allegion.engage.json.EngageDate;
import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.drivers.allegion.engage.json.serializers.EngageDateSerializer;
import z9.drivers.allegion.engage.json.serializers.EngageDateTimeSerializer;
import z9.obfuscation.Obfuscate;

/**
 * The JSON of the ENGAGE gateway and lock API.
 */
@Obfuscate
public class AllegionEngageJsonApi
{
    public static Gson buildGson()
    {
        GsonBuilder builder = new GsonBuilder();
        // Each date type gets its own adapter; without one, Gson would write it as an object of
        // its fields.
        builder.registerTypeAdapter(EngageDateTime.class, new EngageDateTimeSerializer());
        builder.registerTypeAdapter(EngageDate.class, new EngageDateSerializer());
        return builder.disableHtmlEscaping().create();
    }
}
