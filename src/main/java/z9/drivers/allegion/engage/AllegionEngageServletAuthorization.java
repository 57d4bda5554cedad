package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.json.EngageDateTime;
import z9.obfuscation.Obfuscate;
import z9.util.Bytes;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Authorization sent by the lock.
 * Use this to verify the lock against the site key.
 */
@Obfuscate
public class AllegionEngageServletAuthorization
{
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(AllegionEngageServletAuthorization.class, "z9.drivers.allegion.engage", "AllegionEngageServletAuthorization");

    public AllegionEngageServletAuthorization()
    {
        
    }
    
    /**
     * The array is stored by reference, so later changes by the caller show through.
     */
    public AllegionEngageServletAuthorization(String lockSerialNumber, byte[] lockCipherBytes, String lockSecurityRev)
    {
        this.lockSerialNumber = lockSerialNumber;
        this.lockCipherBytes = lockCipherBytes;
        this.lockSecurityRev = lockSecurityRev;
    }
    
    /**
     * Hex text. verify compares it, ignoring case, with the hex of decrypted bytes 16..31, so it
     * must be 32 hex digits to match.
     */
    public String lockSerialNumber;
    
    public byte[] lockCipherBytes;
    
    public String lockSecurityRev;
    
    public static final String DEFAULT_LOCK_SECURITY_REV = "2";
    
    
    
    /**
     * Parses a base-64 encoded "serialNumber:cipherHex:securityRev" value, optionally preceded by a
     * scheme and a space (e.g. "Lock ...").
     * 
     * @param authHeaderValue Authorization header value
     * @return AllegionEngageServletAuthorization or null
     */
    public static AllegionEngageServletAuthorization parse(@NonNull String authHeaderValue)
    {
        // Only the second space-separated element is used, as in "Lock abc". Without a space, the
        // whole value is decoded.
        String[] elements = authHeaderValue.split("\\ ");
        String toParse = elements.length > 1 ? elements[1] : authHeaderValue;
        byte[] base64Decoded;
        try
        {
            base64Decoded = new Base64().decode(toParse);
        }
        catch (Exception e)
        {
            logger.warn("Invalid base-64: " + toParse + ": " +  e);
            return null;
        }
        // Decoded with the platform default charset.
        String base64DecodedStr = new String(base64Decoded);
        if (logger.isTraceEnabled())
            logger.trace("base64Decoded: " + base64DecodedStr);
        
        // Fields after the third are ignored, so "a:b:c:d" uses a, b and c. split drops trailing
        // empty strings, so "a:b:" gives 2 fields and is rejected.
        String authFields[] = base64DecodedStr.split(":");
        if (authFields.length < 3)
        {
            logger.warn("Expected at least 3 colon-separated components, found " + authFields.length + ": " +  base64DecodedStr);
            return null;
        }
        String lockSerialNumber = authFields[0];
        String lockCipherText = authFields[1];
        String lockSecurityRev = authFields[2];
        if (logger.isTraceEnabled())
            logger.trace("lockSerialNumber: " + lockSerialNumber);
        
        AllegionEngageServletAuthorization result = new AllegionEngageServletAuthorization();
        result.lockSerialNumber = lockSerialNumber;
        result.lockCipherBytes = Bytes.fromHexString(lockCipherText);
        result.lockSecurityRev = lockSecurityRev;
        return result;
    }
    
    
    
    /**
     * @return "Lock " followed by the base-64 of the colon-separated fields.
     */
    public String encode()
    {
        // The field order matches what parse reads, and the "Lock " prefix is what parse strips at
        // the space.
        String s = lockSerialNumber + ":" + Bytes.toHexString(lockCipherBytes).toUpperCase() + ":" + lockSecurityRev;
        String base64 = new String(new Base64().encode(s.getBytes()));
        
        return "Lock " + base64;        
    }
    
    
    
    /**
     * Set only by verify, after decryption and the length check but before the serial comparison.
     * A serial mismatch therefore still leaves it set.
     */
    public EngageDateTime reportedTimeStamp;
    public boolean verify(byte[] siteKeyBytes)
    {
        byte[] serialAndDateTime;
        // Authorized if we can decrypt the cipher bytes with our site key and the decrypted serial number matches lockSerialNumber.
        try
        {
            // A wrong site key length throws and returns false. A wrong key of the right length
            // does not throw; it yields different bytes, so the serial comparison below is the
            // real check.
            serialAndDateTime = decrypt(lockCipherBytes, siteKeyBytes);
        }
        catch (Exception e)
        {
            logger.warn("failed to decrypt: " + e, e);
            return false;
        }
        if (logger.isTraceEnabled())
            logger.trace("serialAndDateTime: " + Bytes.toHexString(serialAndDateTime));
        // Bytes 0..15 are zero-padded timestamp text and bytes 16..31 are the serial, the same
        // layout encrypt(String, ...) builds.
        if (serialAndDateTime.length != 32)
        {
            logger.warn("Expected length of 32: " + serialAndDateTime.length + ": " +  Bytes.toHexString(serialAndDateTime));
            return false;
        }
        
        byte[] reportedTimeStampBytes = new byte[16];
        System.arraycopy(serialAndDateTime, 0, reportedTimeStampBytes, 0, 16);
        int nullTerminatedLen = 16;
        // Strips trailing zero padding. A 15-character timestamp leaves nullTerminatedLen at 15,
        // and all zeros gives an empty string.
        while ((nullTerminatedLen > 0) && (reportedTimeStampBytes[nullTerminatedLen-1] == 0))
            nullTerminatedLen--;
        String reportedTimeStampStr = new String(reportedTimeStampBytes, 0, nullTerminatedLen);
        reportedTimeStamp = new EngageDateTime(reportedTimeStampStr);
        
        
        byte[] decryptedSerialNumberBytes = new byte[16];
        System.arraycopy(serialAndDateTime, 16, decryptedSerialNumberBytes, 0, 16);
        String decryptedSerialNumberBytesStr = Bytes.toHexString(decryptedSerialNumberBytes);
        // Verify with this serial number
        if (lockSerialNumber == null) throw new IllegalStateException("lockSerialNumber is null");
        // Both sides are lowercased, so the case of the hex serial in the header does not matter.
        if (!(lockSerialNumber.toLowerCase().equals(decryptedSerialNumberBytesStr.toLowerCase())))
        {
            logger.warn("verify: serial number does not match (wrong site key used?)");
            logger.warn("Expected: " + lockSerialNumber.toLowerCase());
            logger.warn("Found:    " + decryptedSerialNumberBytesStr.toLowerCase());
            
            if (AllegionEngageDriver.LOG_SITE_KEY)
                logger.info("base64Key (site key): " + new String(new Base64().encode(siteKeyBytes)));
            return false;
        }
        
        return true;
    }    
 
    
   
    
    /**
     * @param dateTime Time to encrypt
     * @param lockSerialNumber Example: "ccddeeff00112233445566778899aabb" (representing "0xccddeeff00112233445566778899aabb")
     * @param siteKeyBytes Must be exactly 32 elements
     * @return lockCipherBytes
     * @throws Exception
     */
    public static byte[] encrypt(EngageDateTime dateTime, String lockSerialNumber, byte[] siteKeyBytes) throws Exception
    {
        String dateTimeStr = dateTime.time;
        // Drops at most one trailing '0'.
        if (dateTimeStr.endsWith("0")) // drop a trailing '0'
            dateTimeStr = dateTimeStr.substring(0, dateTimeStr.length()-1);
        
        return encrypt(dateTimeStr, lockSerialNumber, siteKeyBytes);
    }    
   
    
    
    /**
     * @param dateTimeStr Example: "2014-08-01 19:09:59"
     * @param lockSerialNumber Example: "ccddeeff00112233445566778899aabb" (representing "0xccddeeff00112233445566778899aabb")
     * @param siteKeyBytes Must be exactly 32 elements
     * @return lockCipherBytes
     * @throws Exception
     */
    public static byte[] encrypt(String dateTimeStr, String lockSerialNumber, byte[] siteKeyBytes) throws Exception
    {
        // 32 hex digits are 16 bytes, which fill the second AES block exactly.
        if (lockSerialNumber.length() != 32)
            throw new IllegalArgumentException("Expected lockSerialNumber to have length 32: " + lockSerialNumber.length());
        
        // Turn the dateTimeStr then into a hex string
        String dateTimeHexStr = Bytes.toHexString(dateTimeStr.getBytes());
        // Pad on the right with zeroes
        while (dateTimeHexStr.length() < 32)
            dateTimeHexStr = dateTimeHexStr + "00";
        
        // Concatenate the dateTimeHexStr with our lockSerialNumber
        String serialAndDateTimeHexStr = dateTimeHexStr + lockSerialNumber;
        
        // Turn the whole thing back into bytes
        byte[] serialAndDateTime = Bytes.fromHexString(serialAndDateTimeHexStr);
        
        // The plaintext is 32 bytes only when the date text is at most 16 bytes. Longer text is
        // not truncated. For example, 10 bytes become 20 hex digits, padded to 32.
        return encrypt(serialAndDateTime, siteKeyBytes);
    }
    
    
    
    
    // The Lock's proof mechanism uses AES/CBC/NoPadding
    
    public static void checkMaxAllowedKeyLength() throws Exception
    {
        // A JRE with restricted AES key lengths fails here with the limit in the message, before a
        // 256-bit site key is used.
        int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");
        if (maxKeyLen < 256)
            throw new Exception("Max encryption key length: " + maxKeyLen);
    }
    
    
    /**
     * @param inputBytes Must be exactly 32 elements
     * @param siteKeyBytes Must be exactly 32 elements
     * @return Cipher text
     * @throws Exception
     */
    public static byte[] encrypt(byte[] inputBytes, byte[] siteKeyBytes) throws Exception
    {
        checkMaxAllowedKeyLength();
        if (siteKeyBytes.length != 32)
            throw new IllegalArgumentException("Expected 32 bytes for site key: " + siteKeyBytes.length);
        
        SecretKey key = new SecretKeySpec(siteKeyBytes, 0, siteKeyBytes.length, "AES");
        byte[] IV = new byte[16]; // initialization vector = 128 bits with 0 for all bits
        
        return encrypt(inputBytes, key, IV);
    }    
    private static byte[] encrypt(byte[] plaintext, SecretKey key, byte[] IV) throws Exception
    {
        // NoPadding requires the input length to be a multiple of 16, or doFinal throws. The
        // output is the same length as the input.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        
        // CBC requires an initialization vector
        SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(),"AES"); 
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        
        // Encrypt
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] cipherText = cipher.doFinal(plaintext);
        
        return cipherText;
    }    
   
    
    
    
    /**
    * @param inputBytes Must be exactly 32 elements
    * @param siteKeyBytes Must be exactly 32 elements
    * @return Plaintext
    * @throws Exception
    */
   public static byte[] decrypt(byte[] inputBytes, byte[] siteKeyBytes) throws Exception
   {
       // The 32-byte site key is a 256-bit AES key, which requires the key length check above.
       checkMaxAllowedKeyLength();
       if (siteKeyBytes.length != 32)
           throw new IllegalArgumentException("Expected 32 bytes for site key: " + siteKeyBytes.length);
       
       SecretKey key = new SecretKeySpec(siteKeyBytes, 0, siteKeyBytes.length, "AES");
       byte[] IV = new byte[16]; // initialization vector = 128 bits with 0 for all bits
       
       return decrypt(inputBytes, key, IV);
   }   
   private static byte[] decrypt(byte[] ciphertext, SecretKey key, byte[] IV) throws Exception
    {
        // Without padding, decryption cannot detect a wrong key; the caller must validate the
        // plaintext.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        
        // CBC requires an initialization vector
        SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(),"AES"); 
        IvParameterSpec ivSpec = new IvParameterSpec(IV);
        
        // Decrypt
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        byte[] plainText = cipher.doFinal(ciphertext);
        
        return plainText;
    }
}
