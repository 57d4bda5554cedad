package z9.drivers.allegion.engage;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import z9.obfuscation.Obfuscate;

/**
 * The keyed hash the ENGAGE devices sign with (RFC 2104 HMAC over SHA-1).
 */
@Obfuscate
public class HMAC
{
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * @param data what is signed
     * @param key the key, e.g. the site key
     * @return the 20-byte HMAC-SHA1 of <tt>data</tt>
     */
    public static byte[] calculateRFC2104HMAC(byte[] data, byte[] key)
            throws NoSuchAlgorithmException, InvalidKeyException
    {
        final Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        mac.init(new SecretKeySpec(key, HMAC_SHA1_ALGORITHM));
        return mac.doFinal(data);
    }
}
