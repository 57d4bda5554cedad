package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.config.KeystoreConfig;

/**
 * The certificate bootstrap with the real openssl and keytool, each case on a new folder. The JVM's default
 * SSLContext (used by the root CA extraction) is made once per JVM: surefire gives each test class its own JVM.
 */
public class AllegionEngageCertificateBootstrapTest {
    static {
        System.setProperty("ALLEGION_ENGAGE_FORCE_REGENERATE_CERTS", "false");
    }

    /** One folder for the class: registered additional keystores stay registered for the JVM's life */
    @TempDir
    static Path tmp;

    static File newFolder() throws Exception {
        return Files.createTempDirectory(tmp, "certs").toFile();
    }

    static KeystoreConfig keystoreConfig(File folder, String name) {
        KeystoreConfig config = new KeystoreConfig();
        config.setKeystore(new File(folder, name).getPath());
        return config;
    }

    static AllegionEngageCertificateBootstrap.InitResult init(File folder) throws Exception {
        return AllegionEngageCertificateBootstrap.ensureInitialized(folder, "rootca.der",
                keystoreConfig(folder, "server.jks"), null, null);
    }

    /** A trust store holding the root CA */
    static KeyStore trustStore(byte[] rootDer) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rootDer)));
        return trust;
    }

    /** A TLS server on the keystore that completes the handshake of each client */
    static SSLServerSocket serve(KeyStore keyStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KeystoreConfig.DEFAULT_KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the client went away or the server closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    void ensureInitializedMakesRootCaAndKeystores() throws Exception {
        File folder = newFolder();
        KeystoreConfig additional = keystoreConfig(folder, "additional.jks");
        AllegionEngageCertificateBootstrap.registerAdditionalKeystore(additional, "localhost");

        AllegionEngageCertificateBootstrap.InitResult result = init(folder);

        for (String name : new String[] { "rootca.der", "rootca.key", "rootca.crt", "server.jks", "additional.jks" }) {
            assertTrue(new File(folder, name).length() > 0, name);
        }
        byte[] der = Files.readAllBytes(new File(folder, "rootca.der").toPath());
        assertArrayEquals(der, result.rootCaDerBytes);
        assertArrayEquals(der, AllegionEngageCertificateBootstrap.getRootCaDerBytes());
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(result.keyStore, der));
        KeyStore additionalKs = AllegionEngageCertificateBootstrap.getKeyStore(new File(additional.getKeystore()).getAbsolutePath());
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(additionalKs, der));
        X509Certificate additionalCert = (X509Certificate) additionalKs.getCertificate(additionalKs.aliases().nextElement());
        assertTrue(additionalCert.getSubjectX500Principal().getName().startsWith("CN=localhost,"));
    }

    @Test
    void secondCallWithoutRegenerationLoadsTheSameRoot() throws Exception {
        File folder = newFolder();
        AllegionEngageCertificateBootstrap.InitResult first = init(folder);
        byte[] jks = Files.readAllBytes(new File(folder, "server.jks").toPath());

        AllegionEngageCertificateBootstrap.InitResult second = init(folder);

        assertArrayEquals(first.rootCaDerBytes, second.rootCaDerBytes);
        assertArrayEquals(jks, Files.readAllBytes(new File(folder, "server.jks").toPath()));
        String alias = second.keyStore.aliases().nextElement();
        assertEquals(first.keyStore.getCertificate(alias), second.keyStore.getCertificate(alias));
    }

    @Test
    void keystoreIsConsistentWithItsRootOnly() throws Exception {
        File folder = newFolder();
        AllegionEngageCertificateBootstrap.InitResult result = init(folder);
        File jks = new File(folder, "server.jks");
        File other = newFolder();
        File otherDer = new File(other, "rootca.der");
        AllegionEngageKeystoreUtil.generateRootCA_DER(new File(other, "rootca.key"), new File(other, "rootca.crt"), otherDer);

        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(result.keyStore, result.rootCaDerBytes));
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(jks, "changeit", new File(folder, "rootca.der")));
        assertFalse(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(result.keyStore, Files.readAllBytes(otherDer.toPath())));
        assertFalse(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(jks, "changeit", otherDer));
    }

    @Test
    void extractsTheRootOfATlsServer() throws Exception {
        File folder = newFolder();
        AllegionEngageCertificateBootstrap.InitResult result = init(folder);
        // the JVM's trust store: the generated root (the default SSLContext is not yet made in this JVM)
        File trustFile = new File(folder, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore(result.rootCaDerBytes).store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        File extracted = newFolder();

        try (SSLServerSocket server = serve(result.keyStore)) {
            AllegionEngageCertificateBootstrap.ensureInitialized(extracted, "rootca.der", null, "localhost", server.getLocalPort());
        }

        assertArrayEquals(result.rootCaDerBytes, Files.readAllBytes(new File(extracted, "rootca.der").toPath()));
        assertArrayEquals(result.rootCaDerBytes, AllegionEngageCertificateBootstrap.getRootCaDerBytes());
    }
}
