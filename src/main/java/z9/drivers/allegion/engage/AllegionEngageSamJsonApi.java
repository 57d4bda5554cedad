package z9.drivers.allegion.engage;

import com.google.gson.Gson;

import z9.obfuscation.Obfuscate;

/**
 * Client of Allegion's SAM cloud API.
 */
@Obfuscate
public class AllegionEngageSamJsonApi
{
    public static Gson buildGson()
    {
        return AllegionEngageJsonApi.buildGson();
    }
}
