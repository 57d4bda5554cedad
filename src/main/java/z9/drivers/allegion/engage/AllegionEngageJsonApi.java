package z9.drivers.allegion.engage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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
        return builder.disableHtmlEscaping().create();
    }
}
