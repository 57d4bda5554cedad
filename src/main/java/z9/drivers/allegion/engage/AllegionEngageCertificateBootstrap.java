/*
 * Reconciles the root CA files and Java keystores on disk and publishes them to static state. A
 * call either downloads a root CA DER from a remote host, or checks the CA files (DER, key,
 * certificate) plus the primary keystore and every registered additional keystore against the DER
 * bytes. Files that are complete and consistent are loaded. A complete CA with missing keystores
 * issues only those keystores. Any inconsistency or partial CA state deletes every file and
 * regenerates from scratch, and the force flag does this once per JVM. Results go into the DER
 * bytes field and a map keyed by absolute path, read through the getters. Additional keystores
 * must be registered before ensureInitialized to be included in that run.
 */
package z9.drivers.allegion.engage;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

import z9.config.KeystoreConfig;
import z9.util.NullSafe;
import z9.util.Streams;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Manages certificate lifecycle for Allegion Engage ADDR nodes.
 *
 * Handles cases:
 * 1. Normal restart: Load existing consistent certs from disk
 * 2. Extraction: Extract root CA DER from a remote host
 * 3. Forced regeneration: Regenerate everything once when enabled
 * 4. First deployment: Generate complete CA
 * 5. Partial/missing files: Regenerate everything
 */
public final class AllegionEngageCertificateBootstrap {

    private static final Logger logger =
        UnobfuscatedLoggerFactory.getLogger(AllegionEngageCertificateBootstrap.class,
            "z9.drivers.allegion.engage", "AllegionEngageCertificateBootstrap");

    private AllegionEngageCertificateBootstrap() {}

    /**
     * Serializes ensureInitialized so that file existence checks, deletes and generation from
     * different threads never interleave on the same files.
     */
    private static final Object LOCK = new Object();

    /**
     * Volatile so the getter sees bytes published by ensureInitialized on another thread without
     * taking LOCK. It stays null until a call succeeds.
     */
    private static volatile byte[] rootCaDerBytes;
    /**
     * Filled only by put and putAll in this class and never cleared here. Keys come from
     * File.getAbsolutePath.
     */
    private static final ConcurrentHashMap<String, KeyStore> keystoresByPath = new ConcurrentHashMap<>();

    /**
     * File names of the CA private key and certificate, both resolved inside the same folder as
     * the DER file.
     */
    static final String ROOT_CA_KEY = "rootca.key";
    static final String ROOT_CA_CRT = "rootca.crt";

    // Additional keystores registered for generation, keyed by absolute path
    private static final ConcurrentHashMap<String, AllegionEngageKeystoreUtil.AdditionalKeystoreRequest>
        additionalKeystores = new ConcurrentHashMap<>();

    /**
     * keyStore is null on the extraction path. It can also be null from generateEverything if the
     * generated map has no entry under the primary's absolute path.
     */
    public static class InitResult {
        public final byte[] rootCaDerBytes;
        public final KeyStore keyStore;

        InitResult(byte[] rootCaDerBytes, KeyStore keyStore) {
            this.rootCaDerBytes = rootCaDerBytes;
            this.keyStore = keyStore;
        }
    }

    /**
     * Keyed by absolute path, so two configs spelling the same file differently collapse into one
     * entry, and the first registration's hostname wins. This map is not guarded by LOCK. An entry
     * added after ensureInitialized has taken its snapshot is only seen by a later call.
     */
    public static void registerAdditionalKeystore(@NonNull KeystoreConfig config, String hostname) {
        String absolutePath = new File(config.getKeystore()).getAbsolutePath();
        AllegionEngageKeystoreUtil.AdditionalKeystoreRequest existing = additionalKeystores.putIfAbsent(absolutePath,
            new AllegionEngageKeystoreUtil.AdditionalKeystoreRequest(config, hostname));
        if (existing == null) {
            logger.info("Registered additional keystore: {} with hostname CN '{}'", config.getKeystore(), hostname);
        } else {
            logger.info("Additional keystore already registered (skipping duplicate): {}", config.getKeystore());
        }
    }

    /**
     * Null until ensureInitialized has loaded, extracted or generated a DER.
     */
    public static byte[] getRootCaDerBytes() {
        return rootCaDerBytes;
    }

    /**
     * The lookup must use an absolute path. A relative spelling of a registered file returns null.
     */
    public static KeyStore getKeyStore(@NonNull String absolutePath) {
        return keystoresByPath.get(absolutePath);
    }

    /**
     * Returns null when no extraction host is given and the config has no keystore path. In that
     * case no state changes. File and generation failures propagate as exceptions.
     */
    public static InitResult ensureInitialized(
        @NonNull File rootCaDerFolder,
        @NonNull String rootCaDer,
        KeystoreConfig keystoreConfig,
        String extractFromHost,
        Integer extractFromPort
    ) throws Exception {

        synchronized (LOCK) {
            // ============================================================
            // Extraction: extract root CA DER from the given host
            // ============================================================
            if (!NullSafe.isNullOrBlank(extractFromHost)) {
                // A null port falls back to 443.
                int port = (extractFromPort != null) ? extractFromPort : 443;

                File derFile = new File(rootCaDerFolder, rootCaDer);

                if (!rootCaDerFolder.exists()) {
                    // mkdirs returns false when the directory appeared concurrently, so existence
                    // is checked again before failing.
                    if (!rootCaDerFolder.mkdirs() && !rootCaDerFolder.exists()) {
                        throw new IOException("Unable to create directory: " + rootCaDerFolder.getAbsolutePath());
                    }
                }

                logger.info("Extracting ENGAGE root CA DER from host {}:{} into {}", extractFromHost, port, derFile.getAbsolutePath());
                AllegionEngageKeystoreUtil.extractRootCA_DER(extractFromHost, port, derFile);

                // Reads back the file the extraction wrote. This path returns before any keystore
                // work, so keystoresByPath is left untouched.
                rootCaDerBytes = Streams.readAllFromFile(derFile);
                logger.info("Loaded extracted root CA DER into memory: {} ({} bytes)",
                    derFile.getAbsolutePath(), rootCaDerBytes.length);
                return new InitResult(rootCaDerBytes, null);
            }

            if (keystoreConfig == null || NullSafe.isNullOrBlank(keystoreConfig.getKeystore())) {
                return null;
            }

            File derFile = new File(rootCaDerFolder, rootCaDer);
            File caKeyFile = new File(rootCaDerFolder, ROOT_CA_KEY);
            File caCrtFile = new File(rootCaDerFolder, ROOT_CA_CRT);
            File primaryJks = new File(keystoreConfig.getKeystore());

            // Capture current additional keystores (may be added later)
            List<AllegionEngageKeystoreUtil.AdditionalKeystoreRequest> additional = captureAdditionalKeystores();

            boolean derExists = derFile.exists();
            boolean caKeyExists = caKeyFile.exists();
            boolean caCrtExists = caCrtFile.exists();
            boolean primaryExists = primaryJks.exists();

            // ============================================================
            // Force regenerate (one-time)
            // ============================================================
            boolean forceRegen = AllegionEngageKeystoreUtil.FORCE_REGENERATE_CERTS && !forceRegenDone;
            // The done flag is set before generating, so a thrown generation error still prevents
            // a second forced regeneration in this JVM.
            if (forceRegen) {
                logger.info("FORCE_REGENERATE_CERTS is enabled, regenerating all certs");
                forceRegenDone = true;
                additional = captureAdditionalKeystores();
                deleteAllCertsAndKeystores(derFile, caKeyFile, caCrtFile, primaryJks, additional);
                return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
            }

            // ============================================================
            // Normal restart -- load existing consistent certs
            // ============================================================
            if (derExists && caKeyExists && caCrtExists) {
                // Normal restart needs the primary file and every additional keystore file to
                // exist. One missing file sends control to the generate-missing branch below.
                boolean allKeystoresExist = primaryExists;
                if (allKeystoresExist && additional != null) {
                    for (AllegionEngageKeystoreUtil.AdditionalKeystoreRequest req : additional) {
                        if (!new File(req.keystoreConfig.getKeystore()).exists()) {
                            allKeystoresExist = false;
                            break;
                        }
                    }
                }

                if (allKeystoresExist) {
                    logger.info("All CA files and keystores exist, verifying consistency");
                    // The DER is read once and every keystore is compared against these same
                    // bytes.
                    byte[] derBytes = Streams.readAllFromFile(derFile);

                    KeyStore primaryKs = AllegionEngageKeystoreUtil.loadKeystoreFromFile(
                        primaryJks, keystoreConfig.getKeystorePassword());

                    // A mismatch wipes everything, including the CA, and builds a new CA, because
                    // keystores signed by different roots cannot coexist.
                    if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(primaryKs, derBytes)) {
                        logger.error("Primary keystore inconsistent with root CA DER, regenerating everything");
                        additional = captureAdditionalKeystores();
                        deleteAllCertsAndKeystores(derFile, caKeyFile, caCrtFile, primaryJks, additional);
                        return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
                    }

                    // Check additional keystores
                    if (additional != null) {
                        for (AllegionEngageKeystoreUtil.AdditionalKeystoreRequest req : additional) {
                            File addJks = new File(req.keystoreConfig.getKeystore());
                            KeyStore addKs = AllegionEngageKeystoreUtil.loadKeystoreFromFile(
                                addJks, req.keystoreConfig.getKeystorePassword());
                            if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(addKs, derBytes)) {
                                logger.error("Additional keystore inconsistent with root CA DER: " + addJks.getPath() + ", regenerating everything");
                                additional = captureAdditionalKeystores();
                                deleteAllCertsAndKeystores(derFile, caKeyFile, caCrtFile, primaryJks, additional);
                                return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
                            }
                            // Each additional keystore is published as soon as it passes. If a
                            // later one fails, earlier entries stay in the map until
                            // generateEverything's putAll runs.
                            keystoresByPath.put(addJks.getAbsolutePath(), addKs);
                        }
                    }

                    // The shared fields are set only after every keystore has passed.
                    rootCaDerBytes = derBytes;
                    keystoresByPath.put(primaryJks.getAbsolutePath(), primaryKs);
                    logger.info("All certificates verified consistent, loaded into memory");
                    return new InitResult(rootCaDerBytes, primaryKs);
                }

                // CA files exist but missing keystores -- generate from existing CA
                logger.info("CA files exist but some keystores are missing, generating from existing CA");
                // The CA is complete, so only the missing keystores are issued from the existing
                // key and certificate. The DER and any existing keystores remain valid this way.
                additional = captureAdditionalKeystores();
                byte[] derBytes = Streams.readAllFromFile(derFile);
                // Published before the checks below. If they fail, generateEverything replaces
                // this value.
                rootCaDerBytes = derBytes;

                KeyStore primaryKs;
                if (!primaryExists) {
                    // The primary keystore is issued with a null hostname, while additional ones
                    // pass their registered hostname.
                    primaryKs = AllegionEngageKeystoreUtil.generateSingleKeystoreFromExistingCA(
                        caKeyFile, caCrtFile, keystoreConfig, null);
                } else {
                    primaryKs = AllegionEngageKeystoreUtil.loadKeystoreFromFile(
                        primaryJks, keystoreConfig.getKeystorePassword());
                }

                // A keystore that was just issued is still checked against the DER before it is
                // accepted.
                if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(primaryKs, derBytes)) {
                    logger.error("Generated/loaded primary keystore inconsistent with root CA DER, regenerating everything");
                    additional = captureAdditionalKeystores();
                    deleteAllCertsAndKeystores(derFile, caKeyFile, caCrtFile, primaryJks, additional);
                    return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
                }

                keystoresByPath.put(primaryJks.getAbsolutePath(), primaryKs);

                if (additional != null) {
                    for (AllegionEngageKeystoreUtil.AdditionalKeystoreRequest req : additional) {
                        File addJks = new File(req.keystoreConfig.getKeystore());
                        KeyStore addKs;
                        if (!addJks.exists()) {
                            addKs = AllegionEngageKeystoreUtil.generateSingleKeystoreFromExistingCA(
                                caKeyFile, caCrtFile, req.keystoreConfig, req.hostname);
                        } else {
                            addKs = AllegionEngageKeystoreUtil.loadKeystoreFromFile(
                                addJks, req.keystoreConfig.getKeystorePassword());
                        }
                        if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(addKs, derBytes)) {
                            logger.error("Generated/loaded additional keystore inconsistent with root CA DER: " + addJks.getPath() + ", regenerating everything");
                            additional = captureAdditionalKeystores();
                            deleteAllCertsAndKeystores(derFile, caKeyFile, caCrtFile, primaryJks, additional);
                            return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
                        }
                        keystoresByPath.put(addJks.getAbsolutePath(), addKs);
                    }
                }

                return new InitResult(rootCaDerBytes, primaryKs);
            }

            // ============================================================
            // CA files not in expected state -- determine what to do
            // ============================================================

            if (derExists || caKeyExists || caCrtExists) {
                // Pre-built certs: rootca.der + keystores exist, but no CA key
                if (derExists && primaryExists && !caKeyExists) {
                    // Pre-built case: the DER and all keystores are present without the CA key, so
                    // nothing new can be issued. They are accepted only if every keystore matches
                    // the DER, and the certificate file may or may not exist.
                    boolean allKeystoresExist = true;
                    if (additional != null) {
                        for (AllegionEngageKeystoreUtil.AdditionalKeystoreRequest req : additional) {
                            if (!new File(req.keystoreConfig.getKeystore()).exists()) {
                                allKeystoresExist = false;
                                break;
                            }
                        }
                    }

                    if (allKeystoresExist) {
                        logger.info("Pre-built certs detected: rootca.der + all keystores present without CA key. Verifying consistency.");
                        byte[] derBytes = Streams.readAllFromFile(derFile);
                        KeyStore primaryKs = AllegionEngageKeystoreUtil.loadKeystoreFromFile(
                            primaryJks, keystoreConfig.getKeystorePassword());

                        if (AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(primaryKs, derBytes)) {
                            boolean allConsistent = true;
                            if (additional != null) {
                                for (AllegionEngageKeystoreUtil.AdditionalKeystoreRequest req : additional) {
                                    File addJks = new File(req.keystoreConfig.getKeystore());
                                    KeyStore addKs = AllegionEngageKeystoreUtil.loadKeystoreFromFile(
                                        addJks, req.keystoreConfig.getKeystorePassword());
                                    if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(addKs, derBytes)) {
                                        allConsistent = false;
                                        break;
                                    }
                                    // Entries that pass are published even if a later keystore
                                    // fails and control falls through to regeneration.
                                    keystoresByPath.put(addJks.getAbsolutePath(), addKs);
                                }
                            }
                            if (allConsistent) {
                                rootCaDerBytes = derBytes;
                                keystoresByPath.put(primaryJks.getAbsolutePath(), primaryKs);
                                logger.info("Pre-built certificates verified consistent, loaded into memory");
                                return new InitResult(rootCaDerBytes, primaryKs);
                            }
                        }
                        // Reached when the primary or any additional keystore does not match.
                        // Control falls through to the wipe and regenerate below.
                        logger.warn("Pre-built certs inconsistent, falling through to regeneration");
                    }
                }

                // Only the log message differs between these cases. Both go on to the same full
                // regeneration.
                if (!caKeyExists && derExists) {
                    logger.warn("rootca.der exists without rootca.key. Regenerating everything.");
                } else {
                    logger.warn("CA files partially present (der={}, key={}, crt={}), regenerating everything",
                        derExists, caKeyExists, caCrtExists);
                }
                additional = captureAdditionalKeystores();
                // Deletes the primary and all additional keystores too, since they would not match
                // the new root.
                deleteAllCertsAndKeystores(derFile, caKeyFile, caCrtFile, primaryJks, additional);
                return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
            }

            // ============================================================
            // First deployment -- nothing exists at all
            // ============================================================
            logger.info("No CA files or keystores found, first deployment -- generating everything");
            // Nothing exists on disk, so no delete step is needed before generating.
            additional = captureAdditionalKeystores();
            return generateEverything(rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, keystoreConfig, additional);
        }
    }

    /**
     * Written only while holding LOCK and never reset, so forced regeneration happens at most once
     * per class load.
     */
    private static volatile boolean forceRegenDone = false;

    /**
     * Delegates creation of all files, then reads the DER back from disk as the published value.
     * Each generated keystore is verified against it before any is added to the map. A mismatch
     * throws a RuntimeException after rootCaDerBytes has already been replaced but before
     * keystoresByPath changes.
     */
    private static InitResult generateEverything(
        @NonNull File rootCaDerFolder,
        @NonNull String rootCaDer,
        @NonNull File caKeyFile,
        @NonNull File caCrtFile,
        @NonNull KeystoreConfig primaryKeystoreConfig,
        List<AllegionEngageKeystoreUtil.AdditionalKeystoreRequest> additional
    ) throws Exception {
        Map<String, KeyStore> generated = AllegionEngageKeystoreUtil.generateAllFromScratch(
            rootCaDerFolder, rootCaDer, caKeyFile, caCrtFile, primaryKeystoreConfig, additional);

        File derFile = new File(rootCaDerFolder, rootCaDer);
        rootCaDerBytes = Streams.readAllFromFile(derFile);
        logger.info("Loaded generated root CA DER into memory: {} ({} bytes)",
            derFile.getAbsolutePath(), rootCaDerBytes.length);

        for (Map.Entry<String, KeyStore> entry : generated.entrySet()) {
            if (!AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(entry.getValue(), rootCaDerBytes)) {
                throw new RuntimeException("FATAL: freshly generated keystore is inconsistent with root CA DER: " + entry.getKey());
            }
        }

        keystoresByPath.putAll(generated);

        File primaryJks = new File(primaryKeystoreConfig.getKeystore());
        // Looked up by absolute path, so this matches only if the generated map uses the same key
        // form.
        KeyStore primaryKs = generated.get(primaryJks.getAbsolutePath());
        return new InitResult(rootCaDerBytes, primaryKs);
    }

    private static List<AllegionEngageKeystoreUtil.AdditionalKeystoreRequest> captureAdditionalKeystores() {
        // Returns null instead of an empty list, and every caller checks for null. The copy keeps
        // iteration stable while registrations continue.
        return additionalKeystores.isEmpty() ? null : new ArrayList<>(additionalKeystores.values());
    }

    /**
     * A failed delete is only logged. The following generation then runs with the old file still
     * present.
     */
    private static void deleteIfExists(@NonNull File file) {
        if (file.exists()) {
            logger.info("Deleting: " + file.getAbsolutePath());
            if (!file.delete()) {
                logger.warn("Unable to delete: " + file.getAbsolutePath());
            }
        }
    }

    private static void deleteAdditionalKeystores(List<AllegionEngageKeystoreUtil.AdditionalKeystoreRequest> additional) {
        if (additional == null) return;
        for (AllegionEngageKeystoreUtil.AdditionalKeystoreRequest req : additional) {
            deleteIfExists(new File(req.keystoreConfig.getKeystore()));
        }
    }

    /**
     * The additional list may be null, in which case only the four fixed files are deleted.
     */
    private static void deleteAllCertsAndKeystores(
        @NonNull File derFile, @NonNull File caKeyFile, @NonNull File caCrtFile,
        @NonNull File primaryJks,
        List<AllegionEngageKeystoreUtil.AdditionalKeystoreRequest> additional
    ) {
        deleteIfExists(derFile);
        deleteIfExists(caKeyFile);
        deleteIfExists(caCrtFile);
        deleteIfExists(primaryJks);
        deleteAdditionalKeystores(additional);
    }
}
