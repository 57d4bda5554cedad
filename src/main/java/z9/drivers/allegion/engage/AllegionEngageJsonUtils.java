package z9.drivers.allegion.engage;

import java.security.SecureRandom;

import z9.obfuscation.Obfuscate;
import z9.util.Bytes;

@Obfuscate
public class AllegionEngageJsonUtils {
    
    public static final String USER_RECORD_MIN_ACTIVATION_EXPIRATION_DATE_TIME_STR = "20100101000000";
    public static final String USER_RECORD_NO_EXPIRATION_DATE_TIME_STR = "21351231235959";

    /**
     * Returns a random 8-byte value as an uppercase hex string prefixed with "0x".
     */
    public static final String generateNextDbVersionTimestamp() {
        // Generate 8-byte random value
        byte[] bytes = new byte[8];
        try {
            // Strong instance may block while waiting for entropy on some platforms. The value is
            // random, not derived from the clock, so successive values are not ordered.
            SecureRandom.getInstanceStrong().nextBytes(bytes);
        } catch (Exception e) {
            // Wraps the checked NoSuchAlgorithmException so callers need no throws clause.
            throw new RuntimeException(e);
        }

        return "0x" + Bytes.toHexString(bytes).toUpperCase();     
    }
}
