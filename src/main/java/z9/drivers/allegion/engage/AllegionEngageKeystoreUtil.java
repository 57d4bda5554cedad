package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import z9.config.KeystoreConfig;
import z9.macos.MacOS;
import z9.obfuscation.Obfuscate;
import z9.presentation.SoftwareVersion;
import z9.util.KeystoreUtil;
import z9.util.Processes;
import z9.util.Streams;
import z9.util.UnobfuscatedLoggerFactory;
import z9.windows.Windows;

/**
 * Utility class for certificate generation, conversion, and keystore operations.
 * Provides functions for generating root CA certificates, intermediate CAs, server certificates,
 * and converting between PEM, DER, and JKS formats.
 *
 */
@Obfuscate()
public final class AllegionEngageKeystoreUtil extends KeystoreUtil {
    /**
     * The logger is shared by all static methods, and every openssl and keytool call logs its
     * command line through it.
     */
    private static final org.apache.logging.log4j.Logger logger =
            UnobfuscatedLoggerFactory.getLogger(AllegionEngageKeystoreUtil.class,
            "z9.drivers.allegion.engage", "AllegionEngageKeystoreUtil");

    private static final boolean DEBUG_KEY_CONTENTS = false;

    /**
     * Set ALLEGION_ENGAGE_FORCE_REGENERATE_CERTS=false to skip cert regeneration.
     */
    static final boolean FORCE_REGENERATE_CERTS =
            !"false".equalsIgnoreCase(System.getProperty("ALLEGION_ENGAGE_FORCE_REGENERATE_CERTS"));

    /**
     * Tracks whether force regeneration has already been performed in this JVM session.
     */
    private static volatile boolean forceRegenDone = false;

    /**
     * Set to true to use hostname as certificate CN instead of product name.
     */
    static final boolean USE_HOSTNAME_AS_CERT_CN = true;

    /**
     * Set to true to use 3-tier certificate chain: Root CA -> Intermediate CA -> Server Cert.
     * Set to false to use 2-tier chain: Root CA -> Server Cert (current default).
     */
    static final boolean USE_3_TIER_CHAIN = false;

    /**
     * Set to true to add custom X509v3 extensions to the Root CA generation.
     */
    static final boolean USE_CUSTOM_ROOT_CA_EXTENSIONS = false;

    /**
     * Number of days to backdate certificate notBefore to avoid clock skew issues.
     * Set to 0 to disable backdating. Default is 365 days (1 year).
     * Can be overridden via system property: ALLEGION_ENGAGE_CERT_BACKDATE_DAYS
     */
    static final int CERT_BACKDATE_DAYS = Integer.getInteger("ALLEGION_ENGAGE_CERT_BACKDATE_DAYS", 365);

    /**
     * Only static helpers; the class is not meant to be instantiated.
     */
    private AllegionEngageKeystoreUtil() {
    }

    /**
     * Sanitize a string for use in certificate CN field.
     * Replaces characters that are problematic in X.500 Distinguished Names.
     *
     * @param input The string to sanitize
     * @return Sanitized string safe for certificate CN
     */
    private static String sanitizeForCertificateCN(@NonNull String input) {
        // Empty input is returned as is, so the caller gets an empty CN part.
        if (input == null || input.isEmpty()) {
            return input;
        }
        // Replace problematic characters with safe alternatives
        return input
            .replace("/", "-")      // Forward slash - used as field separator in X.500 DN
            .replace(",", "-")      // Comma - used as field separator in X.500 DN
            .replace("+", "_")      // Plus
            .replace("\"", "'")     // Quote
            .replace("\\", "_")     // Backslash
            .replace("<", "(")      // Less than
            .replace(">", ")")      // Greater than
            .replace(";", "_")      // Semicolon
            .replace("=", "_")      // Equals
            .replace("#", "_")      // Hash
            .trim();
    }

    /**
     * Get a backdated notBefore timestamp in UTC format for OpenSSL.
     *
     * @return UTC timestamp string in format YYYYMMDDHHMMSSZ, or null if backdating disabled
     */
    private static String getBackdatedNotBefore() {
        // A zero or negative day count turns backdating off. The signing commands then omit
        // -startdate and openssl uses the current time.
        if (CERT_BACKDATE_DAYS <= 0) {
            return null;
        }
        // Backdating by N days makes notBefore N days in the past, so a client whose clock runs
        // behind still accepts the certificate. The default 365 is also used when the system
        // property is missing or not a valid integer.
        Instant backdated = Instant.now().minus(Duration.ofDays(CERT_BACKDATE_DAYS));
        // The result is UTC as 14 digits followed by Z, which is the form openssl ca expects for
        // -startdate.
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'")
            .withZone(ZoneOffset.UTC)
            .format(backdated);
    }

    /**
     * Generate a root CA certificate in DER format.
     *
     * @param keyResult The output private key file
     * @param crtResult The output certificate file
     * @param derResult The output DER certificate file
     * @throws Exception if certificate generation fails
     */
    public static void generateRootCA_DER(final @NonNull File keyResult, final @NonNull File crtResult, final @NonNull File derResult) throws Exception {
        // 1. Generate RSA private key for Root CA (2048 bits)
        final String[] cmdArray = new String[] {
            OPENSSL_EXE,
            "genrsa",
            "-out",
            keyResult.getPath(),
            "2048"
        };
        // The root key is written straight to keyResult; the CSR and self-signed certificate below
        // both read it from there.
        Processes.executeProcess(cmdArray, logger, "generate key: ", Arrays.toString(cmdArray));

        // 2. Generate Certificate Signing Request (CSR) for Root CA
        final String subject =
            "/C=" + SoftwareVersion.CERT_COUNTRY +
            "/ST=" + SoftwareVersion.CERT_STATE_OR_PROVINCE +
            "/L=" + SoftwareVersion.CERT_LOCALITY +
            "/O=" + SoftwareVersion.CERT_ORGANIZATION +
            "/CN=" + SoftwareVersion.DOMAIN;

        // The empty temp file is left in place and openssl req writes the CSR over it.
        final File tempCsr = File.createTempFile("temp", ".csr");
        tempCsr.deleteOnExit();

        var cmdList = new ArrayList<String>();
        cmdList.add(OPENSSL_EXE);
        cmdList.add("req");
        cmdList.add("-new");
        cmdList.add("-subj");
        cmdList.add(subject);
        cmdList.add("-key");
        cmdList.add(keyResult.getPath());
        cmdList.add("-out");
        cmdList.add(tempCsr.getPath());

        // On Windows the config file is passed explicitly from the bundled OpenSSL folder; other
        // platforms use OpenSSL's default config.
        if (Windows.isWindows()) {
            cmdList.add("--config");
            cmdList.add(OPENSSL_BIN_DIR + "\\cnf\\openssl.cnf");
        }

        String[] cmdArray1 = cmdList.toArray(new String[0]);
        Processes.executeProcess(cmdArray1, logger, "generate root CA csr: ", Arrays.toString(cmdArray1));

        // 3. Set up the OpenSSL CA directory structure and self-sign the Root CA
        var newcerts = new File("./demoCA/newcerts");
        if (!newcerts.exists()) {
            if (!newcerts.mkdirs()) {
                logger.warn("Unable to create: " + newcerts.getPath());
            }
        }
        // openssl ca reads its database from ./demoCA, relative to the working directory.
        // Truncating index.txt on every call discards earlier records, so repeated generation with
        // the same subject does not collide.
        var index = new File("./demoCA/index.txt");
        Streams.writeToFile(index, new byte[0]);
        var serial = new File("./demoCA/serial");
        // The serial file holds the ASCII hex text "01". openssl ca reads it as the next serial,
        // so the root always gets serial 01.
        Streams.writeToFile(serial, new byte[] { 0x30, 0x31 });

        // No extension file; the v3_ca section of the OpenSSL config is used instead
        File tempExtFile = null;

        // Get backdated timestamp to avoid clock skew issues
        String notBefore = getBackdatedNotBefore();

        // Now, use 'openssl ca' to self-sign the certificate.
        cmdList = new ArrayList<String>();
        cmdList.add(OPENSSL_EXE);
        cmdList.add("ca");
        cmdList.add("-selfsign");              // Self-sign the certificate
        cmdList.add("-batch");                 // Do not ask questions
        cmdList.add("-verbose");
        cmdList.add("-in");
        cmdList.add(tempCsr.getPath());
        cmdList.add("-out");
        cmdList.add(crtResult.getPath());
        cmdList.add("-keyfile");
        cmdList.add(keyResult.getPath());
        // With no backdating, -startdate is left out so openssl picks the current time.
        if (notBefore != null) {
            cmdList.add("-startdate");
            cmdList.add(notBefore);
        }
        // The root is valid for 3650 days.
        cmdList.add("-days");
        cmdList.add("3650");                   // 10-year validity for the Root CA

        if (tempExtFile != null) {
            cmdList.add("-extfile");
            cmdList.add(tempExtFile.getPath());
        } else {
            // With no ext file, the root gets its CA extensions from the v3_ca section of
            // whichever openssl.cnf is in effect.
            cmdList.add("-extensions");
            cmdList.add("v3_ca");              // Use the CA section for extensions (default behavior)
        }

        if (Windows.isWindows()) {
            cmdList.add("--config");
            cmdList.add(OPENSSL_BIN_DIR + "\\cnf\\openssl.cnf");
        }

        String[] cmdArray2 = cmdList.toArray(new String[0]);
        Processes.executeProcess(cmdArray2, logger, "self-sign root CA: ", Arrays.toString(cmdArray2));

        // Clean up temporary files
        try {
            // CSR cleanup failures are only logged, so they never fail certificate generation.
            tempCsr.delete();
        } catch (Exception e) {
            logger.warn(e, e);
        }
        if (tempExtFile != null) {
            try {
                tempExtFile.delete();
            } catch (Exception e) {
                logger.warn(e, e);
            }
        }

        // 4. Convert the self-signed Root CA certificate to DER format.
        // Convert DER to temp file, then delete and atomically move
        var parentDir = derResult.getParentFile();
        // The second exists() test covers a directory that another thread or process created
        // between the first check and mkdirs.
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            if (!parentDir.exists()) {
                throw new IOException("Unable to create directory: " + parentDir.getPath());
            }
        }
        // The temp file sits in the destination directory, which keeps the rename on one
        // filesystem. It is deleted right away so that only its unique name is reserved and
        // openssl writes a new file.
        var tempDer = File.createTempFile("temp", ".der", parentDir);
        tempDer.deleteOnExit();
        if (!tempDer.delete()) {
            logger.warn("Unable to delete: " + tempDer.getPath());
        }
        // The PEM certificate in crtResult stays in place; only this converted copy goes to
        // derResult.
        final String[] cmdArray3 = new String[] {
            OPENSSL_EXE,
            "x509",
            "-outform",
            "der",
            "-in",
            crtResult.getPath(),
            "-out",
            tempDer.getPath()
        };
        Processes.executeProcess(cmdArray3, logger, "convert crt to der: ", Arrays.toString(cmdArray3));
        // Atomic move: temp file -> target
        try {
            // An atomic rename means anyone reading derResult sees only a whole DER file.
            // AtomicMoveNotSupportedException and similar failures fall through to a non-atomic
            // replace below.
            java.nio.file.Files.move(tempDer.toPath(), derResult.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            logger.warn("Atomic move failed for DER, falling back to non-atomic move: " + e.getMessage());
            java.nio.file.Files.move(tempDer.toPath(), derResult.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Generate an intermediate CA certificate signed by the root CA.
     *
     * @param rootKeyFile Root CA private key file
     * @param rootCrtFile Root CA certificate file
     * @param intermediateKeyResult Output intermediate CA private key file
     * @param intermediateCrtResult Output intermediate CA certificate file
     * @throws Exception if generation fails
     */
    public static void generateIntermediateCA(final @NonNull File rootKeyFile, final @NonNull File rootCrtFile,
            final @NonNull File intermediateKeyResult, final @NonNull File intermediateCrtResult) throws Exception {
        // Both are declared outside the try so the finally block can delete whichever temp files
        // were created before a failure.
        File tempCsr = null;
        File tempExtFile = null;

        try {
            // 1. Generate private key for Intermediate CA
            tempCsr = File.createTempFile("temp", ".csr");
            tempCsr.deleteOnExit();
            // Only the unique name is kept; openssl req creates the CSR file itself.
            if (!tempCsr.delete()) {
                logger.warn("Unable to delete: " + tempCsr.getPath());
            }

            tempExtFile = File.createTempFile("temp", ".ext");
            tempExtFile.deleteOnExit();
            // pathlen:0 lets the intermediate sign end-entity certificates but no further CA below
            // it. keyUsage limits it to signing certificates and CRLs.
            final String extContent = "subjectKeyIdentifier = hash\n" +
                                     "authorityKeyIdentifier = keyid:always\n" +
                                     "basicConstraints = CA:TRUE, pathlen:0\n" +
                                     "keyUsage = cRLSign, keyCertSign\n";
            // The ext file holds only ASCII, so US-ASCII encoding writes the text unchanged.
            Streams.writeToFile(tempExtFile, extContent.getBytes("US-ASCII"));

            String[] cmdArray = new String[] {
                OPENSSL_EXE,
                "genrsa",
                "-out",
                intermediateKeyResult.getPath(),
                "2048"
            };
            Processes.executeProcess(cmdArray, logger, "generate intermediate CA key: ", Arrays.toString(cmdArray));

            // 2. Generate CSR for Intermediate CA
            final String subject =
                "/C=" + SoftwareVersion.CERT_COUNTRY +
                "/ST=" + SoftwareVersion.CERT_STATE_OR_PROVINCE +
                "/O=" + SoftwareVersion.CERT_ORGANIZATION +
                "/CN=" + sanitizeForCertificateCN(SoftwareVersion.PRODUCT) + " Intermediate CA";

            String[] cmdArray1 = new String[] {
                OPENSSL_EXE,
                "req",
                "-new",
                "-subj",
                subject,
                "-key",
                intermediateKeyResult.getPath(),
                "-out",
                tempCsr.getPath()
            };
            Processes.executeProcess(cmdArray1, logger, "generate intermediate CA csr: ", Arrays.toString(cmdArray1));

            // 3. Set up the OpenSSL CA directory structure
            var newcerts = new File("./demoCA/newcerts");
            if (!newcerts.exists()) {
                if (!newcerts.mkdirs()) {
                    logger.warn("Unable to create: " + newcerts.getPath());
                }
            }
            var index = new File("./demoCA/index.txt");
            Streams.writeToFile(index, new byte[0]);
            var serial = new File("./demoCA/serial");
            // The serial file is rewritten to ASCII hex "02", so the intermediate gets a serial
            // different from the root's 01. The shared index is emptied again first.
            Streams.writeToFile(serial, new byte[] { 0x30, 0x32 });

            // 4. Sign the Intermediate CA with the Root CA
            final String notBefore = getBackdatedNotBefore();
            var cmdList = new ArrayList<String>();

            // Both branches build the same signing command; Windows differs only in the explicit
            // config file path.
            if (Windows.isWindows()) {
                cmdList.add(OPENSSL_EXE);
                cmdList.add("ca");
                cmdList.add("-batch");
                cmdList.add("-verbose");
                cmdList.add("-in");
                cmdList.add(tempCsr.getPath());
                cmdList.add("-out");
                cmdList.add(intermediateCrtResult.getPath());
                cmdList.add("-cert");
                cmdList.add(rootCrtFile.getPath());
                cmdList.add("-keyfile");
                cmdList.add(rootKeyFile.getPath());
                if (notBefore != null) {
                    cmdList.add("-startdate");
                    cmdList.add(notBefore);
                }
                cmdList.add("-days");
                cmdList.add("3650");               // 10-year validity
                cmdList.add("-extfile");
                cmdList.add(tempExtFile.getPath());
                cmdList.add("--config");
                cmdList.add(OPENSSL_BIN_DIR + "\\cnf\\openssl.cnf");
            } else {
                cmdList.add(OPENSSL_EXE);
                cmdList.add("ca");
                cmdList.add("-batch");
                cmdList.add("-verbose");
                cmdList.add("-in");
                cmdList.add(tempCsr.getPath());
                cmdList.add("-out");
                cmdList.add(intermediateCrtResult.getPath());
                cmdList.add("-cert");
                cmdList.add(rootCrtFile.getPath());
                cmdList.add("-keyfile");
                cmdList.add(rootKeyFile.getPath());
                if (notBefore != null) {
                    cmdList.add("-startdate");
                    cmdList.add(notBefore);
                }
                cmdList.add("-days");
                cmdList.add("3650");               // 10-year validity
                cmdList.add("-extfile");
                cmdList.add(tempExtFile.getPath());
            }

            // The intermediate certificate is written in PEM form to intermediateCrtResult. It is
            // signed by the root and later used as the CA file for server certificates.
            String[] cmdArray2 = cmdList.toArray(new String[0]);
            Processes.executeProcess(cmdArray2, logger, "sign intermediate CA: ", Arrays.toString(cmdArray2));

            logger.info("Generated intermediate CA certificate: " + intermediateCrtResult.getPath());

        } finally {
            if (tempCsr != null) {
                try {
                    tempCsr.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempExtFile != null) {
                try {
                    tempExtFile.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
        }
    }

    /**
     * Generate a PEM certificate signed by the given CA.
     *
     * Wrapper that uses a CN derived from SoftwareVersion.PRODUCT.
     */
    public static void generateServerPEM(final @NonNull File keyFile_CA, final @NonNull File crtFile_CA, final @NonNull File keyResult, final @NonNull File pemResult) throws Exception {
        // A null hostname makes the five-argument overload use the product-based CN.
        generateServerPEM(keyFile_CA, crtFile_CA, keyResult, pemResult, null);
    }

    /**
     * Generate a PEM certificate signed by the given CA, using 'openssl ca'.
     *
     * @param keyFile_CA CA private key file
     * @param crtFile_CA CA certificate file
     * @param keyResult Output server private key file
     * @param pemResult Output server certificate file
     * @param hostname Hostname to use as certificate CN. If null or empty, a CN derived from SoftwareVersion.PRODUCT is used.
     * @throws Exception if generation fails
     */
    public static void generateServerPEM(final @NonNull File keyFile_CA, final @NonNull File crtFile_CA, final @NonNull File keyResult, final @NonNull File pemResult, final String hostname) throws Exception {
        File tempCsr = null;
        File tempExtFile = null;

        try {
            // 1. Generate RSA private key for the certificate (2048 bits)
            tempCsr = File.createTempFile("temp", ".csr");
            tempCsr.deleteOnExit();
            // Only the unique temp name is kept; the empty file is removed so openssl req writes
            // the CSR fresh.
            if (!tempCsr.delete()) {
                logger.warn("Unable to delete: " + tempCsr.getPath());
            }

            // Create extension file for v3 extensions
            tempExtFile = File.createTempFile("temp", ".ext");
            tempExtFile.deleteOnExit();
            // These are the extensions the issued certificate receives, because openssl ca takes
            // them from -extfile. CA:FALSE keeps the server certificate from acting as a signer.
            final String extContent = "subjectKeyIdentifier = hash\n" +
                                     "authorityKeyIdentifier = keyid:always\n" +
                                     "basicConstraints = CA:FALSE\n" +
                                     "keyUsage = digitalSignature, keyEncipherment, dataEncipherment\n";
            Streams.writeToFile(tempExtFile, extContent.getBytes("US-ASCII"));

            final String[] cmdArray = new String[] {
                OPENSSL_EXE,
                "genrsa",
                "-out",
                keyResult.getPath(),
                "2048"
            };
            Processes.executeProcess(cmdArray, logger, "generate key: ", Arrays.toString(cmdArray));

            // 2. Generate a Certificate Signing Request (CSR)
            // Use the provided hostname as CN, or fall back to a CN derived from SoftwareVersion.PRODUCT
            final String cn;
            // The hostname becomes the CN unchanged. Only the fallback product name goes through
            // sanitizeForCertificateCN.
            if (hostname != null && !hostname.isEmpty()) {
                cn = hostname;
            } else {
                // The millisecond timestamp makes every fallback CN distinct, for example "Product
                // Web Server Certificate 1700000000000".
                cn = sanitizeForCertificateCN(SoftwareVersion.PRODUCT) + " Web Server Certificate " + System.currentTimeMillis();
            }
            
            final String subject =
                "/C=" + SoftwareVersion.CERT_COUNTRY +
                "/ST=" + SoftwareVersion.CERT_STATE_OR_PROVINCE +
                "/L=" + SoftwareVersion.CERT_LOCALITY +
                "/O=" + SoftwareVersion.CERT_ORGANIZATION +
                "/CN=" + cn;

            final String[] cmdArray1;
            if (Windows.isWindows()) {
                cmdArray1 = new String[] {
                    OPENSSL_EXE,
                    "req",
                    "-new",
                    "-subj",
                    subject,
                    "-extensions",
                    "usr_cert",
                    "-key",
                    keyResult.getPath(),
                    "-out",
                    tempCsr.getPath(),
                    "--config",
                    OPENSSL_BIN_DIR + "\\cnf\\openssl.cnf"
                };
            } else if (MacOS.isMacOS()) {
                // On macOS the CSR is built with neither -extensions nor an explicit config. The
                // certificate's extensions still come from the ext file at the signing step.
                cmdArray1 = new String[] {
                    OPENSSL_EXE,
                    "req",
                    "-new",
                    "-subj", subject,
                    "-key", keyResult.getPath(),
                    "-out", tempCsr.getPath()
                };
            } else {
                cmdArray1 = new String[] {
                    OPENSSL_EXE,
                    "req",
                    "-new",
                    "-subj",
                    subject,
                    "-extensions",
                    "usr_cert",
                    "-key",
                    keyResult.getPath(),
                    "-out",
                    tempCsr.getPath()
                };
            }
            Processes.executeProcess(cmdArray1, logger, "generate csr: ", Arrays.toString(cmdArray1));

            // 3. Set up the CA directories
            var newcerts = new File("./demoCA/newcerts");
            if (!newcerts.exists()) {
                if (!newcerts.mkdirs()) {
                    logger.warn("Unable to create: " + newcerts.getPath());
                }
            }
            // Emptying index.txt means openssl ca finds no record of earlier signings, so the same
            // subject can be signed again on every run. The directory is relative to the process
            // working directory.
            var index = new File("./demoCA/index.txt");
            Streams.writeToFile(index, new byte[0]);
            // The serial is a random 64-bit value with the top bit forced on, so "%016X" always
            // gives exactly 16 hex digits starting with 8 to F; for example 0x1234 becomes
            // 8000000000001234. Each server certificate signed by the same CA therefore gets its
            // own serial even though the index is emptied every time.
            var serial = new File("./demoCA/serial");
            // a random serial, unlike the root CA's 01 and each other server certificate's
            Streams.writeToFile(serial, String.format("%016X", new SecureRandom().nextLong() | Long.MIN_VALUE).getBytes("US-ASCII"));

            // 4. Now, use 'openssl ca' to sign the certificate.
            final String notBefore = getBackdatedNotBefore();
            var cmdList = new ArrayList<String>();

            // The two branches build the same command; Windows adds only the explicit openssl.cnf
            // from the bundled OpenSSL folder.
            if (Windows.isWindows()) {
                cmdList.add(OPENSSL_EXE);
                cmdList.add("ca");
                cmdList.add("-batch");
                cmdList.add("-verbose");
                cmdList.add("-in");
                cmdList.add(tempCsr.getPath());
                cmdList.add("-out");
                cmdList.add(pemResult.getPath());
                cmdList.add("-cert");
                cmdList.add(crtFile_CA.getPath());
                cmdList.add("-keyfile");
                cmdList.add(keyFile_CA.getPath());
                if (notBefore != null) {
                    cmdList.add("-startdate");
                    cmdList.add(notBefore);
                }
                cmdList.add("-days");
                cmdList.add("3650");               // 10-year validity
                cmdList.add("-extfile");
                cmdList.add(tempExtFile.getPath());
                cmdList.add("--config");
                cmdList.add(OPENSSL_BIN_DIR + "\\cnf\\openssl.cnf");
            } else {
                cmdList.add(OPENSSL_EXE);
                cmdList.add("ca");
                cmdList.add("-batch");
                cmdList.add("-verbose");
                cmdList.add("-in");
                cmdList.add(tempCsr.getPath());
                cmdList.add("-out");
                cmdList.add(pemResult.getPath());
                cmdList.add("-cert");
                cmdList.add(crtFile_CA.getPath());
                cmdList.add("-keyfile");
                cmdList.add(keyFile_CA.getPath());
                if (notBefore != null) {
                    cmdList.add("-startdate");
                    cmdList.add(notBefore);
                }
                cmdList.add("-days");
                cmdList.add("3650");               // 10-year validity
                cmdList.add("-extfile");
                cmdList.add(tempExtFile.getPath());
            }

            String[] cmdArray2 = cmdList.toArray(new String[0]);
            Processes.executeProcess(cmdArray2, logger, "apply csr: ", Arrays.toString(cmdArray2));
        } finally {
            if (tempCsr != null) {
                try {
                    tempCsr.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempExtFile != null) {
                try {
                    tempExtFile.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
        }
    }

    /**
     * Import a PEM certificate and key into a Java KeyStore (JKS).
     *
     * @param keyFile Private key file
     * @param certificatePemFile Certificate file
     * @param crtFile_CA CA certificate file
     * @param jksResult Output JKS file
     * @param jksPassword Password for the JKS file
     * @throws Exception if import fails
     */
    public static void importPEMtoJKS(final @NonNull File keyFile, final @NonNull File certificatePemFile, final @NonNull File crtFile_CA, final @NonNull File jksResult, final @NonNull String jksPassword) throws Exception {
        File tempCombinedPem = null;
        File tempP12 = null;
        File tempJks = null;

        // All three temp files are deleted in the finally block whether or not the import
        // succeeds; only jksResult remains.
        try {
            // 1. Combine certificate, CA certificate and key into a single PEM file
            tempCombinedPem = File.createTempFile("temp", ".pem");
            tempCombinedPem.deleteOnExit();
            // Only the unique name is reserved; the concatenation below writes the file from
            // scratch.
            if (!tempCombinedPem.delete()) {
                logger.warn("Unable to delete: " + tempCombinedPem.getPath());
            }

            // 2. Convert the certificate and key to PKCS#12
            tempP12 = File.createTempFile("temp", ".p12");
            tempP12.deleteOnExit();
            if (!tempP12.delete()) {
                logger.warn("Unable to delete: " + tempP12.getPath());
            }

            // DEBUG: Log what files we're about to combine
            if (logger.isDebugEnabled()) {
                logger.info("=== KEYSTORE GENERATION DEBUG ===");
                logger.info("Server certificate PEM file: " + certificatePemFile.getPath());
                logger.info("Root CA certificate file: " + crtFile_CA.getPath());
                logger.info("Private key file: " + keyFile.getPath());
            }

            // Check if files exist
            if (certificatePemFile.exists()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Server certificate PEM exists, size: " + certificatePemFile.length());
                }
            } else {
                logger.warn("Server certificate PEM does NOT exist: " + certificatePemFile.getPath());
            }

            if (crtFile_CA.exists()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Root CA certificate exists, size: " + crtFile_CA.length());
                }
            } else {
                logger.warn("Root CA certificate does NOT exist: " + crtFile_CA.getPath());
            }

            // Order inside the combined file is server certificate, then CA certificate, then
            // private key. openssl pkcs12 pairs the key with the certificate that matches it and
            // carries the other certificate along as the chain. That is why the resulting keystore
            // entry holds the server certificate followed by the signing CA.
            Streams.concatenateFiles(tempCombinedPem, new File[] { certificatePemFile, crtFile_CA, keyFile });
            if (logger.isDebugEnabled()) {
                logger.debug("Combined PEM file created: " + tempCombinedPem.getPath() + ", size: " + tempCombinedPem.length());
            }

            // Use provided jksPassword for both the PEM -> PKCS#12 and PKCS#12 -> JKS steps.
            String tempPassword = jksPassword;
            
            // The password appears in the real argument array only; censored mirrors it with the
            // password masked so the logged command line never shows it.
            final String[] cmdArray;
            final String[] censored;
            if (Windows.isWindows()) {
                // -legacy makes OpenSSL 3 use the older PKCS#12 encryption algorithms, which older
                // Java keystore readers can open. On Windows, -provider-path points OpenSSL at its
                // own bin folder so the legacy provider module can be found.
                cmdArray = new String[] {
                    OPENSSL_EXE,
                    "pkcs12",
                    "-export",
                    "-in",
                    tempCombinedPem.getPath(),
                    "-out",
                    tempP12.getPath(),
                    "-passout",
                    "pass:" + tempPassword,
                    "-legacy",
                    "-provider-path",
                    OPENSSL_BIN_DIR
                };
                censored =
                    new String[] {
                        OPENSSL_EXE,
                        "pkcs12",
                        "-export",
                        "-in",
                        tempCombinedPem.getPath(),
                        "-out",
                        tempP12.getPath(),
                        "-passout",
                        "pass:********",
                        "-legacy",
                        "-provider-path",
                        OPENSSL_BIN_DIR
                    };
            } else {
                cmdArray = new String[] {
                    OPENSSL_EXE,
                    "pkcs12",
                    "-export",
                    "-in",
                    tempCombinedPem.getPath(),
                    "-out",
                    tempP12.getPath(),
                    "-passout",
                    "pass:" + tempPassword,
                    "-legacy"
                };
                censored =
                    new String[] {
                        OPENSSL_EXE,
                        "pkcs12",
                        "-export",
                        "-in",
                        tempCombinedPem.getPath(),
                        "-out",
                        tempP12.getPath(),
                        "-passout",
                        "pass:********",
                        "-legacy"
                    };
            }
            Processes.executeProcess(cmdArray, logger, "convert certificate pem and key to p12: ", Arrays.toString(censored));

            // 3. Import the PKCS#12 into the final JKS
            // Convert JKS to temp file, then delete and atomically move

            var parentDir = jksResult.getParentFile();
            if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                if (!parentDir.exists()) {
                    throw new IOException("Unable to create directory: " + parentDir.getPath());
                }
            }
            // The temp keystore is created in the target's own directory so the later move stays
            // on one filesystem and can be atomic. Its name is reserved and then deleted, so
            // keytool creates a new store there rather than opening an empty file.
            tempJks = File.createTempFile("temp", ".jks", parentDir);
            tempJks.deleteOnExit();
            if (!tempJks.delete()) {
                logger.warn("Unable to delete: " + tempJks.getPath());
            }
            // The same password is used for source and destination, and keytool keeps the key
            // password equal to the source store password. One password therefore opens both the
            // store and the key entry later on.
            final String[] cmdArray1 = new String[] {
                KEYTOOL_EXE,
                "-noprompt",
                "-importkeystore",
                "-deststorepass",
                jksPassword,
                "-srcstorepass",
                tempPassword,
                "-destkeystore",
                tempJks.getPath(),
                "-srckeystore",
                tempP12.getPath(),
                "-srcstoretype",
                "PKCS12"
            };
            final String[] censored1 =
                new String[] {
                    KEYTOOL_EXE,
                    "-noprompt",
                    "-importkeystore",
                    "-deststorepass",
                    "********",
                    "-srcstorepass",
                    "*******",
                    "-destkeystore",
                    tempJks.getPath(),
                    "-srckeystore",
                    tempP12.getPath(),
                    "-srcstoretype",
                    "PKCS12"
                };
            Processes.executeProcess(cmdArray1, logger, "import p12 into jks: ", Arrays.toString(censored1));
            // Atomic move: temp file -> target
            try {
                // Readers of jksResult see either the old file or the complete new one, never a
                // partly written keystore. Filesystems that cannot rename atomically throw here,
                // and that case falls back to a plain replace.
                java.nio.file.Files.move(tempJks.toPath(), jksResult.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                logger.warn("Atomic move failed for JKS, falling back to non-atomic move: " + e.getMessage());
                java.nio.file.Files.move(tempJks.toPath(), jksResult.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Clean up temporary files
            if (tempCombinedPem != null) {
                try {
                    tempCombinedPem.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempP12 != null) {
                try {
                    tempP12.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempJks != null) {
                try {
                    tempJks.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
        }
    }

    /**
     * Generate a keystore and DER certificate if they don't already exist.
     *
     * @param rootCA_DER_Folder Folder for DER certificate
     * @param rootCA_DER DER certificate filename
     * @param keystoreConfig Keystore configuration
     * @throws Exception if generation fails
     */
    public static void generateKeystoreAndDERIfMissing(final @NonNull File rootCA_DER_Folder, final @NonNull String rootCA_DER, final @NonNull KeystoreConfig keystoreConfig) throws Exception {
        generateKeystoreAndDERIfMissing(rootCA_DER_Folder, rootCA_DER, keystoreConfig, null);
    }

    /**
     * Request for an additional keystore with a specific hostname as CN.
     */
    public static class AdditionalKeystoreRequest {
        public final @NonNull KeystoreConfig keystoreConfig;
        public final String hostname;

        public AdditionalKeystoreRequest(@NonNull KeystoreConfig keystoreConfig, String hostname) {
            this.keystoreConfig = keystoreConfig;
            this.hostname = hostname;
        }
    }

    /**
     * Generate keystore and DER files if missing, with support for generating additional keystores
     * with different hostnames as the Common Name (CN) for SSL/TLS hostname verification.
     *
     * All generated files are signed by the same root CA.
     *
     * @param rootCA_DER_Folder Root CA DER folder
     * @param rootCA_DER Root CA DER file name
     * @param keystoreConfig Primary keystore configuration (uses the default CN)
     * @param additionalKeystores Optional additional keystore requests with custom hostnames
     * @throws Exception if generation fails
     */
    public static void generateKeystoreAndDERIfMissing(
            final @NonNull File rootCA_DER_Folder,
            final @NonNull String rootCA_DER,
            final @NonNull KeystoreConfig keystoreConfig,
            final java.util.List<AdditionalKeystoreRequest> additionalKeystores) throws Exception {
        // A null config and a config without a keystore path are rejected with the same message.
        if (keystoreConfig == null) {
            throw new IllegalArgumentException("No KeystoreConfig");
        }
        if (keystoreConfig.getKeystore() == null) {
            throw new IllegalArgumentException("No KeystoreConfig");
        }

        var f = new File(keystoreConfig.getKeystore());
        var derFile = new File(rootCA_DER_Folder, rootCA_DER);

        // Check if any additional keystores are missing
        boolean additionalMissing = false;
        if (additionalKeystores != null) {
            for (var req : additionalKeystores) {
                // Requests whose keystore path is null are ignored by this check.
                if (req.keystoreConfig.getKeystore() != null &&
                    !new File(req.keystoreConfig.getKeystore()).exists()) {
                    additionalMissing = true;
                    break;
                }
            }
        }

        // Forced regeneration happens at most once per JVM. The first call with the flag on sets
        // forceRegenDone, and later calls fall back to regenerating only missing files. With no
        // system property set, FORCE_REGENERATE_CERTS is true, so the first call in a process
        // always regenerates.
        boolean forceRegen = FORCE_REGENERATE_CERTS && !forceRegenDone;
        // Any one missing output rebuilds everything, including a new root CA. Existing keystores
        // are replaced too, so every keystore ends up chained to the same new root.
        if (forceRegen || !f.exists() || !derFile.exists() || additionalMissing) {
            if (forceRegen) {
                logger.info("generateKeystoreAndDERIfMissing: FORCE_REGENERATE_CERTS is enabled, regenerating all certs");
                forceRegenDone = true;
                // Regenerate unconditionally on first call when enabled
            }
            try {
                rootCA_DER_Folder.mkdirs();
            } catch (Exception e) {
                logger.warn(e, e);
            }
            try {
                // A keystore path with no parent directory makes getParentFile() return null. The
                // NullPointerException from that is caught and only logged here.
                f.getParentFile().mkdirs();
            } catch (Exception e) {
                logger.warn(e, e);
            }
            logger.info("generateKeystoreAndDERIfMissing: generating root CA + keystores: " + derFile.getPath() + " and " + f.getPath() +
                (additionalKeystores != null && !additionalKeystores.isEmpty() ? " (+" + additionalKeystores.size() + " additional)" : ""));

            File tempKey_CA = null;
            File tempCrt_CA = null;
            File tempKey = null;
            File tempPem = null;

            // In this overload the root CA key lives only in temp files that the finally block
            // deletes. No certificate can be signed by this root after the method returns; only
            // generateAllFromScratch keeps the CA files.
            try {
                // Generate root CA once
                tempKey_CA = File.createTempFile("temp", ".key");
                tempKey_CA.deleteOnExit();
                if (!tempKey_CA.delete()) {
                    logger.warn("Unable to delete: " + tempKey_CA.getPath());
                }
                tempCrt_CA = File.createTempFile("temp", ".csr");
                tempCrt_CA.deleteOnExit();
                if (!tempCrt_CA.delete()) {
                    logger.warn("Unable to delete: " + tempCrt_CA.getPath());
                }
                tempKey = File.createTempFile("temp", ".key");
                tempKey.deleteOnExit();
                if (!tempKey.delete()) {
                    logger.warn("Unable to delete: " + tempKey.getPath());
                }
                tempPem = File.createTempFile("temp", ".pem");
                tempPem.deleteOnExit();
                if (!tempPem.delete()) {
                    logger.warn("Unable to delete: " + tempPem.getPath());
                }

                // Generate root CA certificate
                generateRootCA_DER(tempKey_CA, tempCrt_CA, derFile);

                // Generate primary keystore (with default CN)
                generateServerPEM(tempKey_CA, tempCrt_CA, tempKey, tempPem);
                // The primary keystore uses the fallback CN built from the product name, because
                // no hostname is passed.
                importPEMtoJKS(tempKey, tempPem, tempCrt_CA, f, keystoreConfig.getKeystorePassword());

                // Generate additional keystores (each signed by the same root CA, with different CN)
                if (additionalKeystores != null) {
                    for (var req : additionalKeystores) {
                        var additionalJks = new File(req.keystoreConfig.getKeystore());
                        try {
                            additionalJks.getParentFile().mkdirs();
                        } catch (Exception e) {
                            logger.warn(e, e);
                        }

                        logger.info("generateKeystoreAndDERIfMissing: generating additional keystore: " +
                            additionalJks.getPath() + " with hostname CN '" + req.hostname + "'");

                        File additionalKey = null;
                        File additionalPem = null;
                        try {
                            additionalKey = File.createTempFile("temp", ".key");
                            additionalKey.deleteOnExit();
                            if (!additionalKey.delete()) {
                                logger.warn("Unable to delete: " + additionalKey.getPath());
                            }
                            additionalPem = File.createTempFile("temp", ".pem");
                            additionalPem.deleteOnExit();
                            if (!additionalPem.delete()) {
                                logger.warn("Unable to delete: " + additionalPem.getPath());
                            }

                            // Each additional keystore gets its own new key pair and a CN equal to
                            // req.hostname, but is signed by the same temporary root CA as the
                            // primary.
                            generateServerPEM(tempKey_CA, tempCrt_CA, additionalKey, additionalPem, req.hostname);
                            importPEMtoJKS(additionalKey, additionalPem, tempCrt_CA, additionalJks, req.keystoreConfig.getKeystorePassword());
                        } finally {
                            if (additionalKey != null) {
                                try {
                                    additionalKey.delete();
                                } catch (Exception e) {
                                    logger.warn(e, e);
                                }
                            }
                            if (additionalPem != null) {
                                try {
                                    additionalPem.delete();
                                } catch (Exception e) {
                                    logger.warn(e, e);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // The error is logged with the primary keystore path even when an additional
                // keystore failed, and then rethrown unchanged.
                logger.error("Unable to generate keystore: " + keystoreConfig.getKeystore() + ": " + e);
                throw e;
            } finally {
                // Clean up root CA temp files
                if (tempKey_CA != null) {
                    try {
                        tempKey_CA.delete();
                    } catch (Exception e) {
                        logger.warn(e, e);
                    }
                }
                if (tempCrt_CA != null) {
                    try {
                        tempCrt_CA.delete();
                    } catch (Exception e) {
                        logger.warn(e, e);
                    }
                }
                if (tempKey != null) {
                    try {
                        tempKey.delete();
                    } catch (Exception e) {
                        logger.warn(e, e);
                    }
                }
                if (tempPem != null) {
                    try {
                        tempPem.delete();
                    } catch (Exception e) {
                        logger.warn(e, e);
                    }
                }
            }
        }
    }

    /**
     * Extract the root CA certificate from a remote host/port and write it to the specified DER file.
     * Performs a TLS handshake and extracts the full certificate chain, returning the root CA.
     *
     * @param hostname The hostname or IP address to connect to
     * @param port The port number
     * @param derResult The output DER file (will be overwritten)
     * @throws Exception if extraction fails
     */
    public static void extractRootCA_DER(final @NonNull String hostname, final int port, final @NonNull File derResult) throws Exception {
        // The port is not range-checked here; an invalid value fails when the socket is created.
        logger.info("extractRootCA_DER: Extracting root CA from " + hostname + ":" + port);

        // The JVM's default trust store and settings are used, so the handshake only completes
        // when the remote certificate is trusted there. A handshake or connection failure is an
        // IOException and comes back wrapped in a RuntimeException below.
        var factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        try (SSLSocket socket = (SSLSocket) factory.createSocket(hostname, port)) {
            socket.startHandshake();

            // TLS sends the server's own certificate first and issuers after it. A server may
            // leave out its root, so the last entry is not always self-signed.
            Certificate[] rawCerts = socket.getSession().getPeerCertificates();
            if (rawCerts == null || rawCerts.length == 0) {
                throw new RuntimeException("No certificates found for " + hostname + ":" + port);
            }

            X509Certificate[] certs = new X509Certificate[rawCerts.length];
            for (int i = 0; i < rawCerts.length; i++) {
                if (rawCerts[i] instanceof X509Certificate) {
                    certs[i] = (X509Certificate) rawCerts[i];
                } else {
                    throw new RuntimeException("Expected X509Certificate at index " + i + " for "
                        + hostname + ":" + port + ", got " + rawCerts[i].getClass().getName());
                }
            }

            // Prefer the self-signed certificate (subject == issuer) closest to the end of the chain
            X509Certificate rootCert = null;
            // The scan starts at the end of the chain because that is where a root, when present,
            // sits.
            for (int i = certs.length - 1; i >= 0; i--) {
                X509Certificate cert = certs[i];
                // Self-signed here means only that subject equals issuer; the signature itself is
                // not checked.
                if (cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    rootCert = cert;
                    break;
                }
            }

            // When the server sends no self-signed certificate, the last one sent is used, which
            // is typically an intermediate rather than a root.
            if (rootCert == null && certs.length > 0) {
                rootCert = certs[certs.length - 1];
                logger.warn("extractRootCA_DER: No self-signed root found, using last certificate in chain: " +
                    rootCert.getSubjectX500Principal());
            }

            if (rootCert == null) {
                throw new RuntimeException("Unable to find root CA certificate for " + hostname + ":" + port);
            }

            logger.info("extractRootCA_DER: Found root CA: " + rootCert.getSubjectX500Principal());
            logger.info("extractRootCA_DER: Issued by: " + rootCert.getIssuerX500Principal());

            if (derResult.getParentFile() != null && !derResult.getParentFile().exists()) {
                if (!derResult.getParentFile().mkdirs()) {
                    logger.warn("extractRootCA_DER: unable to create " + derResult.getParentFile().getAbsolutePath());
                }
            }

            // getEncoded() gives the DER form directly, so no openssl conversion is needed, unlike
            // generateRootCA_DER.
            byte[] derBytes = rootCert.getEncoded();
            Streams.writeToFile(derResult, derBytes);

            logger.info("extractRootCA_DER: Successfully wrote root CA to " + derResult.getAbsolutePath() +
                " (" + derBytes.length + " bytes)");
        } catch (IOException e) {
            // Only IOExceptions are wrapped with host and port. RuntimeExceptions thrown above
            // pass through unchanged.
            throw new RuntimeException("Failed to connect to " + hostname + ":" + port + ": " + e.getMessage(), e);
        }
    }

    /**
     * Generate a keystore and DER certificate if they don't already exist.
     * If both already exist, verifies that the keystore matches the root CA DER.
     * Optionally extracts the root CA from a remote host instead of generating a self-signed CA.
     *
     * @param rootCA_DER_Folder Folder for DER certificate
     * @param rootCA_DER DER certificate filename
     * @param keystoreConfig Keystore configuration
     * @param extractFromHost Hostname to extract root CA from (null to generate self-signed)
     * @param extractFromPort Port to extract root CA from (null to generate self-signed)
     * @throws Exception if generation fails
     */
    public static void generateKeystoreAndDERIfMissing(final @NonNull File rootCA_DER_Folder, final @NonNull String rootCA_DER, final @NonNull KeystoreConfig keystoreConfig,
                                                       final String extractFromHost, final Integer extractFromPort) throws Exception {
        // Both checks throw the same message, so the exception does not say whether the config or
        // its keystore path was missing.
        if (keystoreConfig == null) {
            throw new IllegalArgumentException("No KeystoreConfig");
        }
        if (keystoreConfig.getKeystore() == null) {
            throw new IllegalArgumentException("No KeystoreConfig");
        }

        var f = new File(keystoreConfig.getKeystore());
        var derFile = new File(rootCA_DER_Folder, rootCA_DER);

        boolean forceRegen = FORCE_REGENERATE_CERTS && !forceRegenDone;
        // When both files already exist and no forced regeneration is due, nothing is generated. A
        // keystore that no longer chains to the DER root is reported by an exception instead of
        // being rebuilt.
        if (!forceRegen && f.exists() && derFile.exists()) {
            logger.info("generateKeystoreAndDERIfMissing: Files already exist: " + derFile.getPath() + " and " + f.getPath());
            if (!isKeystoreConsistentWithRootDer(f, keystoreConfig.getKeystorePassword(), derFile)) {
                throw new RuntimeException("Keystore does not match root CA DER: keystore=" + f.getPath() + " rootca=" + derFile.getPath());
            }
        } else {
            if (forceRegen) {
                logger.info("generateKeystoreAndDERIfMissing: FORCE_REGENERATE_CERTS is enabled, regenerating all certs");
                forceRegenDone = true;
                // Regenerate unconditionally on first call when enabled
            }
            try {
                rootCA_DER_Folder.mkdirs();
            } catch (Exception e) {
                logger.warn(e, e);
            }

            try {
                f.getParentFile().mkdirs();
            } catch (Exception e) {
                logger.warn(e, e);
            }

            // If extract host/port are specified, extract the root CA from the remote server
            if (extractFromHost != null && extractFromPort != null) {
                // extractFromPort is unboxed when passed on, so it is used as a plain int from
                // here.
                logger.info("generateKeystoreAndDERIfMissing: Extracting root CA from remote host: " +
                    extractFromHost + ":" + extractFromPort);
                extractRootCA_DER(extractFromHost, extractFromPort, derFile);
            } else {
                logger.info("generateKeystoreAndDERIfMissing: Generating self-signed root CA: " + derFile.getPath() + " and " + f.getPath());

                File tempKey_CA = null;
                File tempCrt_CA = null;
                File tempKey = null;
                File tempPem = null;

                try {
                    tempKey_CA = File.createTempFile("temp", ".key");
                    tempKey_CA.deleteOnExit();
                    if (!tempKey_CA.delete()) {
                        logger.warn("Unable to delete: " + tempKey_CA.getPath());
                    }
                    tempCrt_CA = File.createTempFile("temp", ".csr");
                    tempCrt_CA.deleteOnExit();
                    if (!tempCrt_CA.delete()) {
                        logger.warn("Unable to delete: " + tempCrt_CA.getPath());
                    }
                    tempKey = File.createTempFile("temp", ".key");
                    tempKey.deleteOnExit();
                    if (!tempKey.delete()) {
                        logger.warn("Unable to delete: " + tempKey.getPath());
                    }
                    tempPem = File.createTempFile("temp", ".pem");
                    tempPem.deleteOnExit();
                    if (!tempPem.delete()) {
                        logger.warn("Unable to delete: " + tempPem.getPath());
                    }

                    // Same order as the other overload: root first, because the server certificate
                    // is signed with the root key and the keystore chain includes the root
                    // certificate.
                    generateRootCA_DER(tempKey_CA, tempCrt_CA, derFile);
                    generateServerPEM(tempKey_CA, tempCrt_CA, tempKey, tempPem);
                    importPEMtoJKS(tempKey, tempPem, tempCrt_CA, f, keystoreConfig.getKeystorePassword());
                } catch (Exception e) {
                    logger.error("Unable to generate keystore: " + keystoreConfig.getKeystore() + ": " + e);
                    throw e;
                } finally {
                    if (tempKey_CA != null) {
                        try {
                            tempKey_CA.delete();
                        } catch (Exception e) {
                            logger.warn(e, e);
                        }
                    }
                    if (tempCrt_CA != null) {
                        try {
                            tempCrt_CA.delete();
                        } catch (Exception e) {
                            logger.warn(e, e);
                        }
                    }
                    if (tempKey != null) {
                        try {
                            tempKey.delete();
                        } catch (Exception e) {
                            logger.warn(e, e);
                        }
                    }
                    if (tempPem != null) {
                        try {
                            tempPem.delete();
                        } catch (Exception e) {
                            logger.warn(e, e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Generate the root CA, the primary keystore and any additional keystores from scratch.
     * The root CA key and certificate are persisted to the given files.
     *
     * @param rootCaDerFolder Folder for DER certificate
     * @param rootCaDer DER certificate filename
     * @param caKeyFile Output CA private key file path
     * @param caCrtFile Output CA certificate file path
     * @param primaryKeystoreConfig Primary keystore configuration
     * @param additionalKeystores Optional additional keystore requests with custom hostnames
     * @return Map of keystore file paths to their loaded KeyStore objects
     * @throws Exception if generation fails
     */
    public static Map<String, KeyStore> generateAllFromScratch(
            final @NonNull File rootCaDerFolder,
            final @NonNull String rootCaDer,
            final @NonNull File caKeyFile,
            final @NonNull File caCrtFile,
            final @NonNull KeystoreConfig primaryKeystoreConfig,
            final java.util.List<AdditionalKeystoreRequest> additionalKeystores) throws Exception {

        // Keys are absolute keystore paths. Two requests that resolve to the same path write the
        // same file, and the later KeyStore replaces the earlier one in the map.
        Map<String, KeyStore> result = new HashMap<>();

        // The primary config must give a keystore path; a null path throws from the File
        // constructor before anything is generated.
        var primaryJks = new File(primaryKeystoreConfig.getKeystore());
        var derFile = new File(rootCaDerFolder, rootCaDer);

        // Ensure directories exist
        try {
            rootCaDerFolder.mkdirs();
        } catch (Exception e) {
            logger.warn(e, e);
        }
        try {
            primaryJks.getParentFile().mkdirs();
        } catch (Exception e) {
            logger.warn(e, e);
        }

        logger.info("generateAllFromScratch: generating root CA + keystores: " + derFile.getPath() + " and " + primaryJks.getPath() +
            (additionalKeystores != null && !additionalKeystores.isEmpty() ? " (+" + additionalKeystores.size() + " additional)" : ""));

        File tempKey_CA = null;
        File tempCrt_CA = null;
        File tempKey_Intermediate = null;
        File tempCrt_Intermediate = null;
        File tempKey = null;
        File tempPem = null;

        try {
            // Generate root CA once
            tempKey_CA = File.createTempFile("temp", ".key");
            tempKey_CA.deleteOnExit();
            if (!tempKey_CA.delete()) {
                logger.warn("Unable to delete: " + tempKey_CA.getPath());
            }
            tempCrt_CA = File.createTempFile("temp", ".csr");
            tempCrt_CA.deleteOnExit();
            if (!tempCrt_CA.delete()) {
                logger.warn("Unable to delete: " + tempCrt_CA.getPath());
            }
            tempKey = File.createTempFile("temp", ".key");
            tempKey.deleteOnExit();
            if (!tempKey.delete()) {
                logger.warn("Unable to delete: " + tempKey.getPath());
            }
            tempPem = File.createTempFile("temp", ".pem");
            tempPem.deleteOnExit();
            if (!tempPem.delete()) {
                logger.warn("Unable to delete: " + tempPem.getPath());
            }

            // Generate root CA certificate
            generateRootCA_DER(tempKey_CA, tempCrt_CA, derFile);

            // Persist root CA PEM files
            persistFileAtomically(tempKey_CA, caKeyFile);
            // The CA key and certificate are copied out before any server certificate is signed.
            // They survive the temp-file cleanup, so generateSingleKeystoreFromExistingCA can sign
            // more keystores with this root later. With a 3-tier chain these files are still the
            // root, not the intermediate.
            persistFileAtomically(tempCrt_CA, caCrtFile);

            // signingKey and signingCrt start as the root and are switched to the intermediate
            // only when USE_3_TIER_CHAIN is set. Every server certificate below is signed with
            // whichever pair they hold.
            File signingKey = tempKey_CA;
            File signingCrt = tempCrt_CA;

            // Optionally generate intermediate CA (3-tier chain)
            if (USE_3_TIER_CHAIN) {
                logger.info("generateAllFromScratch: using 3-tier chain (Root CA -> Intermediate CA -> Server)");

                tempKey_Intermediate = File.createTempFile("temp", ".key");
                tempKey_Intermediate.deleteOnExit();
                if (!tempKey_Intermediate.delete()) {
                    logger.warn("Unable to delete: " + tempKey_Intermediate.getPath());
                }
                tempCrt_Intermediate = File.createTempFile("temp", ".pem");
                tempCrt_Intermediate.deleteOnExit();
                if (!tempCrt_Intermediate.delete()) {
                    logger.warn("Unable to delete: " + tempCrt_Intermediate.getPath());
                }

                // The intermediate is signed by the root while the root temp files still exist. It
                // must come after generateRootCA_DER and before any server certificate.
                generateIntermediateCA(tempKey_CA, tempCrt_CA, tempKey_Intermediate, tempCrt_Intermediate);

                signingKey = tempKey_Intermediate;
                signingCrt = tempCrt_Intermediate;
            } else {
                logger.info("generateAllFromScratch: using 2-tier chain (Root CA -> Server)");
            }

            // Generate primary keystore
            generateServerPEM(signingKey, signingCrt, tempKey, tempPem);

            // The CA certificate that goes into the keystore is the signing one. With 3 tiers the
            // chain is server then intermediate, and the root is not included.
            importPEMtoJKS(tempKey, tempPem, signingCrt, primaryJks, primaryKeystoreConfig.getKeystorePassword());

            // Load the primary keystore for return value
            result.put(primaryJks.getAbsolutePath(), loadKeystoreFromFile(primaryJks, primaryKeystoreConfig.getKeystorePassword()));

            // Generate additional keystores
            if (additionalKeystores != null) {
                for (var req : additionalKeystores) {
                    var additionalJks = new File(req.keystoreConfig.getKeystore());
                    try {
                        additionalJks.getParentFile().mkdirs();
                    } catch (Exception e) {
                        logger.warn(e, e);
                    }

                    logger.info("generateAllFromScratch: generating additional keystore: " +
                        additionalJks.getPath() + " with hostname CN '" + req.hostname + "'");

                    File additionalKey = null;
                    File additionalPem = null;

                    try {
                        additionalKey = File.createTempFile("temp", ".key");
                        additionalKey.deleteOnExit();
                        if (!additionalKey.delete()) {
                            logger.warn("Unable to delete: " + additionalKey.getPath());
                        }
                        additionalPem = File.createTempFile("temp", ".pem");
                        additionalPem.deleteOnExit();
                        if (!additionalPem.delete()) {
                            logger.warn("Unable to delete: " + additionalPem.getPath());
                        }

                        generateServerPEM(signingKey, signingCrt, additionalKey, additionalPem, req.hostname);
                        // Each additional keystore is loaded back right after import, so the
                        // returned map holds what is actually on disk.
                        importPEMtoJKS(additionalKey, additionalPem, signingCrt, additionalJks, req.keystoreConfig.getKeystorePassword());

                        // Load the additional keystore for return value
                        result.put(additionalJks.getAbsolutePath(), loadKeystoreFromFile(additionalJks, req.keystoreConfig.getKeystorePassword()));
                    } finally {
                        if (additionalKey != null) {
                            try {
                                additionalKey.delete();
                            } catch (Exception e) {
                                logger.warn(e, e);
                            }
                        }
                        if (additionalPem != null) {
                            try {
                                additionalPem.delete();
                            } catch (Exception e) {
                                logger.warn(e, e);
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Unable to generate keystores from scratch: " + e);
            throw e;
        } finally {
            // Clean up all temp files
            if (tempKey_CA != null) {
                try {
                    tempKey_CA.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempCrt_CA != null) {
                try {
                    tempCrt_CA.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempKey_Intermediate != null) {
                try {
                    tempKey_Intermediate.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempCrt_Intermediate != null) {
                try {
                    tempCrt_Intermediate.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempKey != null) {
                try {
                    tempKey.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempPem != null) {
                try {
                    tempPem.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
        }

        return result;
    }

    /**
     * Generate a single keystore from existing CA key and certificate.
     *
     * @param caKeyFile CA private key file
     * @param caCrtFile CA certificate file
     * @param keystoreConfig Keystore configuration
     * @param hostname Hostname to use as certificate CN (null to use default)
     * @return Loaded KeyStore object
     * @throws Exception if generation fails
     */
    public static KeyStore generateSingleKeystoreFromExistingCA(
            final @NonNull File caKeyFile,
            final @NonNull File caCrtFile,
            final @NonNull KeystoreConfig keystoreConfig,
            final String hostname) throws Exception {

        // The certificate is signed directly by caKeyFile/caCrtFile, and that certificate becomes
        // the only CA in the keystore chain. A null hostname gives the product-based CN with a
        // timestamp.
        var jksFile = new File(keystoreConfig.getKeystore());

        // Ensure directory exists
        try {
            jksFile.getParentFile().mkdirs();
        } catch (Exception e) {
            logger.warn(e, e);
        }

        logger.info("generateSingleKeystoreFromExistingCA: generating keystore from existing CA: " +
            jksFile.getPath() + (hostname != null ? " with hostname CN '" + hostname + "'" : ""));

        File tempKey = null;
        File tempPem = null;

        try {
            tempKey = File.createTempFile("temp", ".key");
            tempKey.deleteOnExit();
            if (!tempKey.delete()) {
                logger.warn("Unable to delete: " + tempKey.getPath());
            }
            tempPem = File.createTempFile("temp", ".pem");
            tempPem.deleteOnExit();
            if (!tempPem.delete()) {
                logger.warn("Unable to delete: " + tempPem.getPath());
            }

            // Generate server certificate using existing CA
            generateServerPEM(caKeyFile, caCrtFile, tempKey, tempPem, hostname);

            // Import to final JKS location
            importPEMtoJKS(tempKey, tempPem, caCrtFile, jksFile, keystoreConfig.getKeystorePassword());

            // Load and return the generated keystore
            return loadKeystoreFromFile(jksFile, keystoreConfig.getKeystorePassword());

        } finally {
            if (tempKey != null) {
                try {
                    tempKey.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
            if (tempPem != null) {
                try {
                    tempPem.delete();
                } catch (Exception e) {
                    logger.warn(e, e);
                }
            }
        }
    }

    /**
     * Load a keystore from a file.
     *
     * @param file Keystore file
     * @param password Keystore password
     * @return Loaded KeyStore object
     * @throws Exception if loading fails
     */
    public static KeyStore loadKeystoreFromFile(final @NonNull File file, final @NonNull String password) throws Exception {
        // Opened as JKS, matching the store type passed to isKeystoreConsistentWithRootDer. The
        // password opens the store integrity check only.
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            keystore.load(in, password.toCharArray());
        }
        return keystore;
    }

    /**
     * Check if an in-memory keystore is consistent with the root CA DER provided as bytes.
     *
     * @param keystore The in-memory KeyStore to check
     * @param rootDerBytes Root CA certificate bytes in DER format
     * @return true if the keystore contains a chain that resolves to the provided root CA, false otherwise
     * @throws Exception if validation fails
     */
    public static boolean isKeystoreConsistentWithRootDer(final @NonNull KeyStore keystore, final @NonNull byte[] rootDerBytes) throws Exception {
        // The bytes must be one DER or PEM X.509 certificate; anything else fails in
        // generateCertificate and is thrown to the caller.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate rootCaCert;

        try (java.io.InputStream in = new java.io.ByteArrayInputStream(rootDerBytes)) {
            rootCaCert = (X509Certificate) certFactory.generateCertificate(in);
        }

        logCertificateFingerprint("Root CA DER (in-memory)", rootCaCert);

        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate[] chain = null;
            // Key entries give their whole chain; any other entry, such as a trusted certificate,
            // is checked as a one-element chain.
            if (keystore.isKeyEntry(alias)) {
                chain = keystore.getCertificateChain(alias);
            }
            if (chain == null) {
                Certificate cert = keystore.getCertificate(alias);
                if (cert != null) {
                    chain = new Certificate[] { cert };
                }
            }

            // Aliases with no certificate at all are skipped rather than failing the check.
            if (chain == null || chain.length == 0) {
                continue;
            }

            // Check if any certificate in the chain is our root CA or is signed by it
            for (Certificate cert : chain) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    logCertificateFingerprint("Keystore cert (alias=" + alias + ")", x509);

                    // X509Certificate.equals compares the encoded bytes, so a certificate
                    // re-issued with the same subject and key still does not match.
                    if (x509.equals(rootCaCert)) {
                        logger.trace("Keystore consistency check (in-memory): root CA is present in keystore chain (alias=" + alias + ")");
                        return true;
                    }

                    // Only one level of chain is checked here: a certificate counts if the root
                    // directly issued it and its signature verifies with the root's public key.
                    // With a 3-tier chain the keystore holds the server certificate and the
                    // intermediate, and the intermediate is the entry that matches this test.
                    if (x509.getIssuerX500Principal().equals(rootCaCert.getSubjectX500Principal())) {
                        try {
                            // A failed verification is logged and the search goes on, so one bad
                            // entry does not end the check; only running out of aliases returns
                            // false.
                            x509.verify(rootCaCert.getPublicKey());
                            logger.trace("Keystore consistency check (in-memory): certificate is signed by root CA (alias=" + alias + ", subject=" + x509.getSubjectX500Principal() + ")");
                            return true;
                        } catch (Exception e) {
                            logger.warn("Keystore consistency check (in-memory): signature verification failed for alias=" + alias + ": " + e.getMessage());
                        }
                    }
                }
            }
        }

        logger.error("Keystore consistency check (in-memory) FAILED: root CA does not match keystore chain. " +
            "root subject=" + rootCaCert.getSubjectX500Principal() + ", issuer=" + rootCaCert.getIssuerX500Principal());
        // A keystore with no aliases, or only non-X.509 entries, also ends here as false.
        return false;
    }

    /**
     * Atomically persist a file from source to destination by copying to a temp file and then atomically moving it.
     *
     * @param source Source file
     * @param destination Destination file
     * @throws IOException if copy or move fails
     */
    private static void persistFileAtomically(final @NonNull File source, final @NonNull File destination) throws IOException {
        var parentDir = destination.getParentFile();
        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            if (!parentDir.exists()) {
                throw new IOException("Unable to create directory: " + parentDir.getPath());
            }
        }

        // The temp copy sits in the destination directory so the rename below stays on one
        // filesystem. The source file is left untouched.
        var tempFile = File.createTempFile("temp", ".tmp", parentDir);
        tempFile.deleteOnExit();
        Streams.copyFile(source, tempFile);

        try {
            java.nio.file.Files.move(tempFile.toPath(), destination.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            // On failure to move atomically, the destination is replaced in a separate, non-atomic
            // step.
            logger.warn("Atomic move failed for " + destination.getName() + ", falling back to non-atomic move: " + e.getMessage());
            java.nio.file.Files.move(tempFile.toPath(), destination.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Check if an existing keystore is consistent with a provided root CA DER.
     * Returns true if the keystore contains a chain that resolves to the provided root CA; false otherwise.
     *
     * @param keystoreFile The keystore file (JKS format)
     * @param keystorePassword The keystore password
     * @param rootDerFile The root CA DER file to validate against
     * @return true if keystore chain resolves to root CA, false otherwise
     * @throws Exception if validation fails
     */
    public static boolean isKeystoreConsistentWithRootDer(final @NonNull File keystoreFile, final @NonNull String keystorePassword, final @NonNull File rootDerFile) throws Exception {
        // The DER file must hold exactly one certificate; parse errors are thrown, not reported as
        // false.
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        X509Certificate rootCaCert;

        try (java.io.InputStream in = new java.io.FileInputStream(rootDerFile)) {
            rootCaCert = (X509Certificate) certFactory.generateCertificate(in);
        }

        logCertificateFingerprint("Root CA DER", rootCaCert);

        // The store is opened as JKS with the same password that importPEMtoJKS used for both
        // store and key.
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (java.io.InputStream in = new java.io.FileInputStream(keystoreFile)) {
            keystore.load(in, keystorePassword.toCharArray());
        }

        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Certificate[] chain = null;
            if (keystore.isKeyEntry(alias)) {
                chain = keystore.getCertificateChain(alias);
            }
            if (chain == null) {
                Certificate cert = keystore.getCertificate(alias);
                if (cert != null) {
                    chain = new Certificate[]{cert};
                }
            }

            if (chain == null || chain.length == 0) {
                continue;
            }

            for (Certificate cert : chain) {
                if (cert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) cert;
                    logCertificateFingerprint("Keystore cert (alias=" + alias + ")", x509);

                    // Same matching rule as the in-memory overload: the root itself, or a
                    // certificate directly issued and verified by it, anywhere in any alias's
                    // chain.
                    if (x509.equals(rootCaCert)) {
                        logger.trace("Keystore consistency check: root CA is present in keystore chain (alias=" + alias + ")");
                        return true;
                    }

                    if (x509.getIssuerX500Principal().equals(rootCaCert.getSubjectX500Principal())) {
                        try {
                            x509.verify(rootCaCert.getPublicKey());
                            logger.trace("Keystore consistency check: certificate is signed by root CA (alias=" + alias + ", subject=" + x509.getSubjectX500Principal() + ")");
                            return true;
                        } catch (Exception e) {
                            logger.warn("Keystore consistency check: signature verification failed for alias=" + alias + ": " + e.getMessage());
                        }
                    }
                }
            }
        }

        logger.error("Keystore consistency check FAILED: root CA does not match keystore chain. root subject=" + rootCaCert.getSubjectX500Principal() + ", issuer=" + rootCaCert.getIssuerX500Principal());
        return false;
    }

    /**
     * Compute the SHA-256 fingerprint of a certificate and log it at TRACE level.
     *
     * @param label Label for the certificate in log output
     * @param cert X509Certificate to fingerprint
     */
    private static void logCertificateFingerprint(final @NonNull String label, final @NonNull X509Certificate cert) {
        try {
            // The fingerprint is computed on every call, even when TRACE logging is off.
            java.security.MessageDigest sha256 = java.security.MessageDigest.getInstance("SHA-256");
            byte[] digest = sha256.digest(cert.getEncoded());
            StringBuilder sb = new StringBuilder();
            // A SHA-256 digest is 32 bytes, giving 32 two-digit hex pairs and 31 colons, 95
            // characters in all, for example "AB:01:...".
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format("%02X", digest[i]));
            }
            logger.trace(label + " SHA-256 Fingerprint=" + sb
                    + ", subject=" + cert.getSubjectX500Principal()
                    + ", issuer=" + cert.getIssuerX500Principal()
                    + ", serial=" + cert.getSerialNumber());
        } catch (Exception e) {
            // Fingerprint failures are only logged, so the consistency checks never fail because
            // of logging.
            logger.warn("Unable to compute fingerprint for " + label + ": " + e.getMessage());
        }
    }
}
