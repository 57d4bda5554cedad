package z9.drivers.allegion.engage;

import com.google.gson.Gson;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.Logger;

import z9.drivers.allegion.engage.json.CurrentCertificateInfo;
import z9.drivers.allegion.engage.json.DbRequest;
import z9.drivers.allegion.engage.json.EdgeDeviceAudit_AsyncContainer;
import z9.drivers.allegion.engage.json.EdgeDeviceAudits;
import z9.drivers.allegion.engage.json.EdgeDeviceParametersConfig;
import z9.drivers.allegion.engage.json.HMACData;
import z9.drivers.allegion.engage.json.HMACGeneralParameters;
import z9.obfuscation.Obfuscate;
import z9.util.Bytes;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Signs outgoing JSON messages and checks incoming ones with an HMAC over the UTF-8 JSON text,
 * keyed by the site key. The signed text always carries an empty "hmacData":{} object, and verify
 * rebuilds that same form before hashing.
 */
@Obfuscate
public class JsonHMACBuilder {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(JsonHMACBuilder.class,
            "z9.drivers.allegion.engage", "JsonHMACBuilder");

    public static final String DEFAULT_HMAC_TYPE = "sha1";

    @NonNull
    private final Gson gson;
    @NonNull
    private final String mainSerialNumber;
    @NonNull
    private final byte[] siteKeyBytes;

    public JsonHMACBuilder(@NonNull Gson gson, @NonNull String mainSerialNumber, @NonNull byte[] siteKeyBytes) {
        super();
        this.gson = gson;
        // mainSerialNumber must be exactly 16 characters. It is written into every signed message
        // and compared against incoming ones.
        if (mainSerialNumber.length()!=16) {
            throw new IllegalArgumentException("Expected 16-character mainSerialNumber: "+mainSerialNumber);
        }
        this.mainSerialNumber = mainSerialNumber;
        this.siteKeyBytes = siteKeyBytes;
    }

    /**
     * This both updates and signs a CurrentCertificateInfo, filling in the hmac* fields and sets mainSerialNumber
     * to the provided value.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public void update(@NonNull final CurrentCertificateInfo object,
                       @NonNull String messageTimestamp)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Order matters. The general parameters are set before serializing so the HMAC covers
        // them. hmacData is reset to empty so the hashed JSON holds "hmacData":{}, and only then
        // are the hmac fields filled in.
        object.hmacGeneralParameters = buildHMACGeneralParameters(messageTimestamp);
        object.hmacData = buildEmptyHMACData();
        updateHMACData(object.hmacData, gson.toJson(object));
    }

    /**
     * This both updates and signs a DbRequest, filling in the hmac* fields and sets mainSerialNumber
     * to the provided value.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public void update(@NonNull final DbRequest object, @NonNull String messageTimestamp) throws NoSuchAlgorithmException, InvalidKeyException {
        object.hmacGeneralParameters = buildHMACGeneralParameters(messageTimestamp);
        object.hmacData = buildEmptyHMACData();
        updateHMACData(object.hmacData, gson.toJson(object));
    }


    public void update(@NonNull final EdgeDeviceParametersConfig object, @NonNull String messageTimestamp)
            throws NoSuchAlgorithmException, InvalidKeyException {
        object.hmacGeneralParameters = buildHMACGeneralParameters(messageTimestamp);
        object.hmacData = buildEmptyHMACData();
        updateHMACData(object.hmacData, gson.toJson(object));
    }

    public void update(@NonNull final EdgeDeviceAudit_AsyncContainer object, @NonNull String messageTimestamp)
            throws NoSuchAlgorithmException, InvalidKeyException {
        object.hmacGeneralParameters = buildHMACGeneralParameters(messageTimestamp);
        object.hmacData = buildEmptyHMACData();
        updateHMACData(object.hmacData, gson.toJson(object));
    }

    /**
     * This both updates and signs a EdgeDeviceAudits, filling in the hmac* fields and sets mainSerialNumber
     * to the provided value.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public void update(
            @NonNull final EdgeDeviceAudits object,
            @NonNull String messageTimestamp)
            throws NoSuchAlgorithmException, InvalidKeyException {
        object.hmacGeneralParameters = buildHMACGeneralParameters(messageTimestamp);
        object.hmacData = buildEmptyHMACData();
        updateHMACData(object.hmacData, gson.toJson(object));
    }

    /**
     * Parses the timestamp only to reject a malformed one before it is signed. hmacEnable is
     * always sent as TRUE.
     */
    private HMACGeneralParameters buildHMACGeneralParameters(
            @NonNull String messageTimestamp)
    {
        // validates the timestamp; throws if it is malformed
        JsonHMACBuilder.messageTimestampToLong(messageTimestamp);

        return new HMACGeneralParameters(
                        mainSerialNumber,
                        messageTimestamp,
                        Boolean.TRUE);
    }

    /**
     * Converts messageTimestamp (which is expected to a String with 17 total characters starting
     * with 0x) to a long.
     */
    public static long messageTimestampToLong(@NonNull String messageTimestamp)
    {
        // 17 characters means "0x" (either case, since it is lowercased) followed by 15 hex
        // digits.
        if (messageTimestamp.length()!=17) {
            throw new IllegalArgumentException("Expected 17-character messageTimestamp: "+messageTimestamp);
        }
        if (!messageTimestamp.toLowerCase().startsWith("0x")) {
            throw new IllegalArgumentException("Expected messageTimestamp to start with 0x: "+messageTimestamp);
        }

        // A leading "0" is added to the 15 hex digits, giving 16 hex digits, which is 8 bytes for
        // a long.
        String hex = "0"+messageTimestamp.substring(2);

        final byte[] bytes = Bytes.fromHexString(hex);
        return Bytes.toLong(bytes, false);
    }

    private void updateHMACData(
            @NonNull final HMACData hmacData,
            @NonNull final String jsonStr)
            throws NoSuchAlgorithmException, InvalidKeyException
    {
        // The HMAC is computed over the UTF-8 bytes of the whole serialized object and stored as a
        // hex string.
        hmacData.hmac = Bytes.toHexString(HMAC.calculateRFC2104HMAC(jsonStr.getBytes(StandardCharsets.UTF_8), siteKeyBytes));
        hmacData.hmacType = JsonHMACBuilder.DEFAULT_HMAC_TYPE;
    }

    /**
     * This returns an empty structure (i.e. basically just gson for an empty JSON object "{}", including the curly
     * braces, if you prefer).
     */
    private static HMACData buildEmptyHMACData() {
        // All fields stay null so the object serializes as {}. This relies on the Gson omitting
        // null fields; otherwise the signed text would not match what verify rebuilds.
        final HMACData hmacData = new HMACData();
        // these fields are set by updateHMACData()
        return hmacData;
    }

    /**
     * Verifies the hmac fields of an already parsed object against the JSON that object was parsed from.
     *
     * @param messageTimestampMustBeGreaterThan Must be greater. So if put 5 here, 5 itself is not valid.
     * If null, this is ignored.
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    public boolean verify(
            @NonNull final CurrentCertificateInfo object,
            @NonNull final String jsonWithHMAC,
            @CheckForNull Long messageTimestampMustBeGreaterThan
            ) throws NoSuchAlgorithmException, InvalidKeyException {
        // A failure returns false rather than throwing and logs the whole received JSON. Only
        // algorithm or key errors propagate.
        final boolean result =  verify(object.hmacData,
                object.hmacGeneralParameters,
                jsonWithHMAC,
                messageTimestampMustBeGreaterThan);
        if (!result) {
            logger.warn("verify(CurrentCertificateInfo): offending JSON: "+jsonWithHMAC);
        }
        return result;
    }

    /**
     * See {@link #verify(CurrentCertificateInfo, String, Long)}.  This method is near duplicate of that one.
     *
     * @param messageTimestampMustBeGreaterThan Must be greater. So if put 5 here, 5 itself is not valid.
     * If null, this is ignored.
     */
    public boolean verify(
            @NonNull final DbRequest object,
            @NonNull final String jsonWithHMAC,
            @CheckForNull Long messageTimestampMustBeGreaterThan
            ) throws NoSuchAlgorithmException, InvalidKeyException {
        final boolean result =  verify(object.hmacData,
                object.hmacGeneralParameters,
                jsonWithHMAC,
                messageTimestampMustBeGreaterThan);
        if (!result) {
            logger.warn("verify(DbRequest): offending JSON: "+jsonWithHMAC);
        }
        return result;
    }


    public boolean verify(
            @NonNull final EdgeDeviceParametersConfig object,
            @NonNull final String jsonWithHMAC,
            @CheckForNull Long messageTimestampMustBeGreaterThan)
            throws NoSuchAlgorithmException, InvalidKeyException {
        final boolean result = verify(object.hmacData,
                object.hmacGeneralParameters,
                jsonWithHMAC,
                messageTimestampMustBeGreaterThan);
        if (!result) {
            logger.warn("verify(EdgeDeviceParametersConfig): offending JSON: "+jsonWithHMAC);
        }
        return result;
    }

    public boolean verify(
            @NonNull final EdgeDeviceAudit_AsyncContainer object,
            @NonNull final String jsonWithHMAC,
            @CheckForNull Long messageTimestampMustBeGreaterThan)
            throws NoSuchAlgorithmException, InvalidKeyException {
        final boolean result = verify(object.hmacData,
                object.hmacGeneralParameters,
                jsonWithHMAC,
                messageTimestampMustBeGreaterThan);
        if (!result) {
            logger.warn("verify(EdgeDeviceAudit_AsyncContainer): offending JSON: "+jsonWithHMAC);
        }
        return result;
    }

    /**
     * See {@link #verify(CurrentCertificateInfo, String, Long)}.  This method is near duplicate of that one.
     *
     * @param messageTimestampMustBeGreaterThan Must be greater. So if put 5 here, 5 itself is not valid.
     * If null, this is ignored.
     */
    public boolean verify(
            @NonNull final EdgeDeviceAudits object,
            @NonNull final String jsonWithHMAC,
            @CheckForNull Long messageTimestampMustBeGreaterThan
            ) throws NoSuchAlgorithmException, InvalidKeyException {
        final boolean result = verify(object.hmacData,
                object.hmacGeneralParameters,
                jsonWithHMAC,
                messageTimestampMustBeGreaterThan);
        if (!result) {
            logger.warn("verify(EdgeDeviceAudits): offending JSON: "+jsonWithHMAC);
        }
        return result;
    }

    /**
     * Checks run in a fixed order: parameters, serial number, timestamp freshness, hmac fields,
     * then the HMAC itself. Any failed check returns false after a warning.
     */
    private boolean verify(
            @CheckForNull final HMACData hmacData,
            @CheckForNull final HMACGeneralParameters hmacGeneralParameters,
            @NonNull final String jsonWithHMAC,
            @CheckForNull Long messageTimestampMustBeGreaterThan
            ) throws NoSuchAlgorithmException, InvalidKeyException {
        if (hmacGeneralParameters == null) {
            logger.warn("verify: No hmacGeneralParameters on object");
            return false;
        }
        // Only Boolean.TRUE is accepted; a null or false value is rejected.
        if (!NullSafe.equals(hmacGeneralParameters.hmacEnable, Boolean.TRUE)) {
            logger.warn("verify: hmacGeneralParameters.hmacEnable is not true on object");
            return false;
        }
        if (NullSafe.isNullOrBlank(hmacGeneralParameters.mainSerialNumber)) {
            logger.warn("verify: hmacGeneralParameters.mainSerialNumber is null or blank on object");
            return false;
        }
        // the serial number is compared case-insensitively
        if (!hmacGeneralParameters.mainSerialNumber.equalsIgnoreCase(mainSerialNumber)) {
            logger.warn("verify: hmacGeneralParameters.mainSerialNumber object is "+hmacGeneralParameters.mainSerialNumber+", expected: "+mainSerialNumber);
            return false;
        }
        if (NullSafe.isNullOrBlank(hmacGeneralParameters.messageTimestamp)) {
            logger.warn("verify: hmacGeneralParameters.messageTimestamp is null or blank on object");
            return false;
        }

        // Get our long version of messageTimestamp
        long messageTimestampAsLong;
        // Any parse exception, whether from wrong length, a missing 0x or bad hex, is turned into
        // a false result.
        try {
            // this method also errors if longer than 17 characters.
            messageTimestampAsLong = messageTimestampToLong(hmacGeneralParameters.messageTimestamp);
        } catch (Exception e) {
            logger.warn("Offending messageTimestamp: "+hmacGeneralParameters.messageTimestamp);
            logger.warn("verify: hmacGeneralParameters.messageTimestamp not valid: "+e);
            return false;
        }
        // The comparison is strict, so a timestamp equal to the previous one is rejected as well
        // as an older one. A null bound skips this check.
        if (messageTimestampMustBeGreaterThan != null &&
            messageTimestampAsLong <= messageTimestampMustBeGreaterThan) {
            logger.warn("verify: hmacGeneralParameters.messageTimestamp="+hmacGeneralParameters.messageTimestamp
                    +" ("+ messageTimestampAsLong+") is less than or equal to previously received: "+messageTimestampMustBeGreaterThan);
            return false;
        }

        if (hmacData == null) {
            logger.warn("verify: No hmacData on object");
            return false;
        }
        // Only the exact string "sha1" is accepted.
        if (!NullSafe.equals(hmacData.hmacType, JsonHMACBuilder.DEFAULT_HMAC_TYPE)) {
            logger.warn("verify: Expected hmacData.hmacType="+JsonHMACBuilder.DEFAULT_HMAC_TYPE+" on object: "+hmacData.hmacType);
            return false;
        }
        if (hmacData.hmac == null) {
            logger.warn("verify: no hmacData.hmac on object");
            return false;
        }

        // Locate the hmacData object in the JSON
        final int hmacDataStartIndex = jsonWithHMAC.indexOf("\"hmacData\":");
        // The search takes the first "hmacData": with no space before the value. The rebuilt text
        // must match the sender's bytes exactly, including key order and whitespace.
        if (hmacDataStartIndex<0) {
            logger.warn("offending JSON: "+jsonWithHMAC);
            logger.warn("verify failed: no hmacData in JSON");
            return false;
        }
        // The first "}" after the key is taken as the end of hmacData. This only works while
        // hmacData holds no nested object and no "}" inside its strings.
        final int hmacDataEndIndex = jsonWithHMAC.indexOf("}", hmacDataStartIndex);
        if (hmacDataEndIndex<0) {
            logger.warn("offending JSON: "+jsonWithHMAC);
            logger.warn("verify failed: no ending curly brace found for hmacData in JSON");
            return false;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("before: "+jsonWithHMAC);
        }

        // Build JSON with the hmacData object replaced by an empty one, as it was when the HMAC was calculated.
        final String jsonWithoutHMAC = jsonWithHMAC.substring(0, hmacDataStartIndex)+
                "\"hmacData\":{}"+
                jsonWithHMAC.substring(hmacDataEndIndex+1);

        if (logger.isTraceEnabled()) {
            logger.trace("after:  "+jsonWithoutHMAC);
        }
        // Calculate our own HMAC of the JSON.
        final String calculatedHMAC = Bytes.toHexString(HMAC.calculateRFC2104HMAC(jsonWithoutHMAC.getBytes(StandardCharsets.UTF_8), siteKeyBytes));
        // The computed HMAC is traced only when LOG_SITE_KEY is also set. The comparison that
        // follows ignores the case of hex letters.
        if (AllegionEngageDriver.LOG_SITE_KEY && logger.isTraceEnabled()) {
            logger.trace("calculatedHMAC: "+calculatedHMAC);
        }

        // Does the hmac found in the JSON match what we computed?
        if (!hmacData.hmac.equalsIgnoreCase(calculatedHMAC)) {
            logger.warn("offending JSON: "+jsonWithHMAC);
            logger.warn("verify failed: received hmac does not match the calculated one");
            logger.warn("verify failed: received hmac="+hmacData.hmac);
            return false;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("verify succeeded: hmac="+calculatedHMAC);
        }
        return true;
    }
}
