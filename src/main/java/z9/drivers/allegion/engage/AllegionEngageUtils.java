package z9.drivers.allegion.engage;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class containing common functionality for Allegion Engage operations.
 */
public class AllegionEngageUtils {
    private static final Logger logger = LogManager.getLogger(AllegionEngageUtils.class);

    /**
     * Converts a hex serial number string to Base64 format.
     * 
     * @param hexSerialNumber Hex string serial number (e.g., "4147200000000222")
     * @return Base64 encoded string (e.g., "QUcgAAAAAiI=")
     */
    public static String convertHexSerialNumberToBase64(String hexSerialNumber) {
        // Half the length, rounded down, so an odd-length string silently drops its last
        // character. Sixteen hex characters give 8 bytes, which encode to 12 Base64 characters
        // ending in one "=".
        byte[] hexBytes = new byte[hexSerialNumber.length() / 2];
        for (int i = 0; i < hexBytes.length; i++) {
            // Radix 16 accepts both letter cases. A pair above "7f" parses to 128..255, and the
            // cast keeps the same bit pattern as a negative byte. A non-hex pair throws
            // NumberFormatException.
            hexBytes[i] = (byte) Integer.parseInt(hexSerialNumber.substring(2 * i, 2 * i + 2), 16);
        }
        return Base64.encodeBase64String(hexBytes);
    }

    /**
     * Verifies that the certificate hash matches the downloaded certificate content.
     * 
     * @param certificateBytes The downloaded certificate bytes
     * @param expectedHashBase64 The expected hash from API (Base64 encoded)
     * @param siteKeyBytes Site key bytes for RFC-2104 HMAC calculation
     * @param lockSerialNumber Serial number for error messages
     * @throws SecurityException if hash verification fails
     */
    public static void verifyCertificateHash(byte[] certificateBytes, String expectedHashBase64, 
                                           byte[] siteKeyBytes, String lockSerialNumber) {
        try {
            // Decode the expected HMAC from Base64
            byte[] expectedHmacBytes = Base64.decodeBase64(expectedHashBase64);
            
            // Calculate HMAC of downloaded certificate using RFC-2104 compliant method
            byte[] actualHmacBytes = HMAC.calculateRFC2104HMAC(certificateBytes, siteKeyBytes);
            
            // Compare HMACs
            if (!Arrays.equals(expectedHmacBytes, actualHmacBytes)) {
                // Re-encoded only for the message, so the expected and actual values appear in the
                // same Base64 form.
                String actualHmacBase64 = Base64.encodeBase64String(actualHmacBytes);
                throw new SecurityException(
                    "Certificate hash verification failed for lock: " + lockSerialNumber + 
                    ". Expected: " + expectedHashBase64 + 
                    ", Actual: " + actualHmacBase64
                );
            }
            
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Failing to compute the HMAC is reported unchecked and apart from a mismatch, which
            // throws SecurityException above.
            throw new RuntimeException("Failed to calculate certificate hash for verification: " + e.getMessage(), e);
        }
    }

    /**
     * Validates an HTTPS endpoint by performing TLS handshake with certificate chain validation.
     * This establishes connection, validates certificate against root CA, then closes.
     * 
     * @param rootCaCertificateBytes The downloaded root CA certificate
     * @param httpsEndpointUrl The HTTPS endpoint URL to validate
     * @param lockSerialNumber Serial number for error messages
     * @throws SecurityException if certificate validation fails
     * @throws RuntimeException if TLS handshake fails
     */
    public static void validateHttpsEndpointCertificate(byte[] rootCaCertificateBytes, 
                                                       String httpsEndpointUrl, 
                                                       String lockSerialNumber) {
        try {
            // 0. Parse the root CA entry provided by the downloaded certificate(s)
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the bytes becomes the trust anchor. Unparsable bytes
            // throw CertificateException, which is reported as SecurityException.
            X509Certificate rootCaCert = (X509Certificate) certFactory.generateCertificate(
                new ByteArrayInputStream(rootCaCertificateBytes));
            
            // 1 Create custom TrustManager that validates against the root CA certificate
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) 
                        throws CertificateException {
                    // This context only ever acts as a client, so every client-side trust check is
                    // rejected.
                    throw new CertificateException("Client certificates not supported");
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) 
                        throws CertificateException {
                    if (chain == null || chain.length == 0) {
                        throw new CertificateException("Certificate chain is empty");
                    }
                    
                    // Validate certificate chain against our root CA
                    validateCertificateChain(chain, rootCaCert);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // The only issuer advertised to the server is the downloaded root.
                    return new X509Certificate[]{rootCaCert};
                }
            };
            
            // 2. Create SSL context with custom trust manager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered. A null SecureRandom uses
            // the default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            
            // 3. Create URL object
            URL url = new URL(httpsEndpointUrl);
            
            // 4. Establish HTTPS connection (this will trigger TLS handshake and certificate validation)
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // This must be set before getResponseCode opens the connection, or the default trust
            // store would be used instead of the root above.
            connection.setSSLSocketFactory(sslContext.getSocketFactory());
            
            // 5. Disable hostname verification; the certificate chain is checked against the root CA instead.
            connection.setHostnameVerifier((hostname, session) -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("Bypassing hostname verification for self-signed certificate - hostname: " + hostname);
                }
                return true; // Accept any hostname when using self-signed certificates
            });
            
            // Both timeouts are in milliseconds. A timeout is not a CertificateException, so it
            // ends up as RuntimeException.
            connection.setConnectTimeout(10000); // 10 second timeout
            connection.setReadTimeout(10000);
            // Only the status code is read; validation is already done once the handshake
            // completes.
            connection.setRequestMethod("HEAD"); // Use HEAD to minimize data transfer
            
            try {
                // TLS handshake and certificate validation happen during getResponseCode()
                int responseCode = connection.getResponseCode();
                
                if (logger.isDebugEnabled()) {
                    logger.debug("HTTPS endpoint " + httpsEndpointUrl + " responded with code: " + responseCode);
                }
            } catch (SSLHandshakeException e) {
                // a certificate rejected in the handshake arrives as its cause
                if (e.getCause() instanceof CertificateException) {
                    // Unwrapping lets the outer handler report a rejected chain as
                    // SecurityException. Only a direct cause is unwrapped.
                    throw (CertificateException) e.getCause();
                }
                // Other handshake failures, such as protocol or cipher mismatches, are reported as
                // RuntimeException.
                throw e;
            } finally {
                // 6. Disconnect
                connection.disconnect();
            }
            
        } catch (CertificateException e) {
            // Certificate validation failed - this is a security issue
            throw new SecurityException(
                "HTTPS endpoint certificate validation failed for lock " + lockSerialNumber + 
                " against endpoint " + httpsEndpointUrl + ": " + e.getMessage(), e);
        } catch (Exception e) {
            // Other connection issues
            throw new RuntimeException(
                "Failed to validate HTTPS endpoint certificate for lock " + lockSerialNumber + 
                " against endpoint " + httpsEndpointUrl + ": " + e.getMessage(), e);
        }
    }

    /**
     * Validates a certificate chain against a root CA certificate, by exact match or by signature verification.
     * 
     * @param chain The certificate chain to validate
     * @param rootCa The trusted root CA certificate
     * @throws CertificateException if validation fails
     */
    private static void validateCertificateChain(X509Certificate[] chain, X509Certificate rootCa) 
            throws CertificateException {
        // Repeated here because this method does not rely on its caller having checked the chain.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("Certificate chain is empty");
        }
        
        // Debug: Log detailed certificate information for troubleshooting
        logger.debug("=== CERTIFICATE CHAIN VALIDATION DEBUG ===");
        logger.debug("Downloaded Root CA Subject: " + rootCa.getSubjectX500Principal());
        logger.debug("Downloaded Root CA Issuer: " + rootCa.getIssuerX500Principal());
        logger.debug("Downloaded Root CA Serial: " + rootCa.getSerialNumber());
        logger.debug("Downloaded Root CA Not Before: " + rootCa.getNotBefore());
        logger.debug("Downloaded Root CA Not After: " + rootCa.getNotAfter());
        logger.debug("Certificate chain length: " + chain.length);
        
        // This loop only logs and never rejects a certificate.
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            logger.debug("Chain[" + i + "] Subject: " + cert.getSubjectX500Principal());
            logger.debug("Chain[" + i + "] Issuer: " + cert.getIssuerX500Principal());
            logger.debug("Chain[" + i + "] Serial: " + cert.getSerialNumber());
            logger.debug("Chain[" + i + "] Not Before: " + cert.getNotBefore());
            logger.debug("Chain[" + i + "] Not After: " + cert.getNotAfter());
            logger.debug("Chain[" + i + "] equals downloaded root CA: " + cert.equals(rootCa));
            
            // Check if the issuer matches the downloaded root CA subject (hierarchy check)
            boolean issuerMatchesRootCA = cert.getIssuerX500Principal().equals(rootCa.getSubjectX500Principal());
            logger.debug("Chain[" + i + "] issuer matches root CA subject: " + issuerMatchesRootCA);
            
            // Check if this cert is self-signed (subject == issuer)
            boolean isRootCA = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
            logger.debug("Chain[" + i + "] is self-signed (subject==issuer): " + isRootCA);
        }
        
        // For self-signed certificates where the downloaded root CA equals the certificate,
        // we can do a simplified validation just to check if the cert is the same
        if (chain[0].equals(rootCa)) {
            logger.debug("SUCCESS: Found exact match for downloaded root CA in chain");
            return; // Certificate matches our expected root CA
        }
        
        // If exact match fails, try signature verification as fallback
        logger.info("Server certificate is not the root CA, attempting signature verification...");
        // Every certificate must be inside its validity period now. CertificateExpiredException or
        // CertificateNotYetValidException propagates uncaught from here.
        for (X509Certificate cert : chain) {
            cert.checkValidity();
        }
        
        // First: Try direct verification (2-tier: server cert signed directly by root CA)
        try {
            // Any failure here, not only a bad signature, falls through to the multi-tier attempt.
            chain[0].verify(rootCa.getPublicKey());
            logger.info("SUCCESS: Server certificate signature verified directly against root CA (2-tier)");
            return; // Direct root CA signature verification passed
        } catch (Exception directVerificationException) {
            logger.info("Direct verification failed (expected for 3-tier chain): " + directVerificationException.getMessage());
            // This is expected for 3-tier chains, continue to next verification method
        }
        
        // Second: Try chain verification (3-tier: server cert -> intermediate -> root CA)
        if (chain.length >= 2) {
            try {
                // Verify final intermediate CA against root CA
                chain[chain.length - 1].verify(rootCa.getPublicKey());
                logger.info("Intermediate CA verified against root CA");
                
                // Verify server certificate chain: Server -> Intermediate
                for (int i = 0; i < chain.length - 1; i++) {
                    // getBasicConstraints returns -1 for a non-CA certificate, so every issuer in
                    // the chain must be a CA.
                    if (chain[i + 1].getBasicConstraints() < 0) {
                        throw new CertificateException("Chain[" + (i + 1) + "] is not a CA certificate");
                    }
                    // Order is leaf first: each certificate must be signed by the key of the one
                    // after it.
                    chain[i].verify(chain[i + 1].getPublicKey());
                    logger.info("Chain[" + i + "] verified against Chain[" + (i + 1) + "]");
                }
                logger.info("SUCCESS: Full chain verified against root CA (multi-tier)");
                return; // Multi-tier chain verification passed
            } catch (Exception chainVerificationException) {
                // Once the multi-tier path is tried, any failure throws here and never reaches the
                // final throw.
                throw new CertificateException("Certificate chain validation failed - chain verification failed: " + chainVerificationException.getMessage(), chainVerificationException);
            }
        }
        
        // If we get here, neither exact match nor signature verification worked
        throw new CertificateException("Certificate chain validation failed - root CA not found in chain and signature verification failed");
    }
}
