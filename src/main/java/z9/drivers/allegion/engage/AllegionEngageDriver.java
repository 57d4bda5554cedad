package z9.drivers.allegion.engage;

import z9.obfuscation.Obfuscate;
import z9.webserver.HttpStatusCodeException;

/**
 * Shared static helpers of the ENGAGE drivers.
 */
@Obfuscate
public class AllegionEngageDriver
{
    /**
     * @return " content=..." with the response content of <tt>e</tt>, or "" when it has none
     */
    public static String formatResponseContent(HttpStatusCodeException e)
    {
        return (e.getContent() == null) ? "" : " content=" + e.getContent();
    }
}
