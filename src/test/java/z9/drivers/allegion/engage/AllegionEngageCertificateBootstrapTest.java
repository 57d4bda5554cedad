/*
 * Exercises AllegionEngageCertificateBootstrap and the keystore and HTTPS helpers it works with,
 * using real files in fresh temporary folders and, where a certificate must be made by hand, the
 * openssl executable. Each case calls ensureInitialized on its own folder, then checks the files,
 * the returned InitResult and the bootstrap's static getters against each other. Registered
 * additional keystores and the javax.net.ssl properties persist from case to case within the JVM,
 * so the cases share that state though not their files.
 */
package z9.drivers.allegion.engage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import z9.config.KeystoreConfig;
import z9.util.KeystoreUtil;

/**
 * The certificate bootstrap with the real openssl and keytool, each case on a new folder. The JVM's default
 * SSLContext (used by the root CA extraction) is made once per JVM: surefire gives each test class its own JVM, and the
 * extraction runs first (an HttpsURLConnection makes that context too).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AllegionEngageCertificateBootstrapTest {
    static {
        // Set in the static initializer, before any case runs, so every bootstrap call in this
        // class sees the same value; the second-call case expects server.jks to be left unchanged
        // between calls.
        System.setProperty("ALLEGION_ENGAGE_FORCE_REGENERATE_CERTS", "false");
    }

    /** One folder for the class: registered additional keystores stay registered for the JVM's life */
    @TempDir
    static Path tmp;

    static File newFolder() throws Exception {
        // Each call makes a new, uniquely named subfolder of tmp, so no case sees another case's
        // root or keystore files even though tmp itself is shared.
        return Files.createTempDirectory(tmp, "certs").toFile();
    }

    static KeystoreConfig keystoreConfig(File folder, String name) {
        // Only the keystore path is set; every other setting stays as a new KeystoreConfig has it,
        // and the cases open the resulting keystores with the default password or changeit.
        KeystoreConfig config = new KeystoreConfig();
        config.setKeystore(new File(folder, name).getPath());
        return config;
    }

    static AllegionEngageCertificateBootstrap.InitResult init(File folder) throws Exception {
        // Writes the root as rootca.der and the server keystore as server.jks in the folder; the
        // null host and port mean no remote server is contacted, unlike the extraction case, which
        // passes a null keystore and a host and port instead.
        return AllegionEngageCertificateBootstrap.ensureInitialized(folder, "rootca.der",
                keystoreConfig(folder, "server.jks"), null, null);
    }

    /** A trust store holding the root CA */
    static KeyStore trustStore(byte[] rootDer) throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with a null stream and a null password makes an empty, usable store in memory;
        // nothing is read from disk.
        trust.load(null, null);
        trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(rootDer)));
        return trust;
    }

    /** A TLS server's context on the keystore */
    static SSLContext serverContext(KeyStore keyStore) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key password must match the one the entries were stored with, which is the default
        // password both for the generated keystores and for the one that validate builds.
        kmf.init(keyStore, KeystoreConfig.DEFAULT_KEYSTORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** A TLS server on the keystore that completes the handshake of each client */
    static SSLServerSocket serve(KeyStore keyStore) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with getLocalPort.
        SSLServerSocket server = (SSLServerSocket) serverContext(keyStore).getServerSocketFactory().createServerSocket(0);
        // Accepting on its own thread leaves the test thread free to act as the TLS client.
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket s = (SSLSocket) server.accept()) {
                    s.startHandshake();
                    // After the handshake, the read blocks until the client sends a byte or
                    // closes, which keeps the connection open while the client inspects the
                    // server's chain.
                    s.getInputStream().read();
                } catch (Exception e) {
                    // the client went away or the server closed
                }
            }
        });
        // A daemon thread cannot keep the JVM alive; closing the server socket makes accept throw,
        // the catch swallows it, and the isClosed check then ends the loop.
        t.setDaemon(true);
        t.start();
        return server;
    }

    @Test
    void ensureInitializedMakesRootCaAndKeystores() throws Exception {
        File folder = newFolder();
        KeystoreConfig additional = keystoreConfig(folder, "additional.jks");
        // Registered before init so that the same call also issues additional.jks, with localhost
        // as the name that its certificate's CN is checked against below.
        AllegionEngageCertificateBootstrap.registerAdditionalKeystore(additional, "localhost");

        AllegionEngageCertificateBootstrap.InitResult result = init(folder);

        // All five files must exist with content: the root in three forms, plus the server and
        // additional keystores.
        for (String name : new String[] { "rootca.der", "rootca.key", "rootca.crt", "server.jks", "additional.jks" }) {
            assertTrue(new File(folder, name).length() > 0, name);
        }
        byte[] der = Files.readAllBytes(new File(folder, "rootca.der").toPath());
        // The DER on disk, the returned bytes and the static getter must all agree.
        assertArrayEquals(der, result.rootCaDerBytes);
        assertArrayEquals(der, AllegionEngageCertificateBootstrap.getRootCaDerBytes());
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(result.keyStore, der));
        KeyStore additionalKs = AllegionEngageCertificateBootstrap.getKeyStore(new File(additional.getKeystore()).getAbsolutePath());
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(additionalKs, der));
        X509Certificate additionalCert = (X509Certificate) additionalKs.getCertificate(additionalKs.aliases().nextElement());
        assertTrue(additionalCert.getSubjectX500Principal().getName().startsWith("CN=localhost,"));
        // each certificate its own serial
        X509Certificate root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        X509Certificate serverCert = (X509Certificate) result.keyStore.getCertificate(result.keyStore.aliases().nextElement());
        // Three pairwise comparisons: root against server, root against additional, and server
        // against additional.
        assertNotEquals(root.getSerialNumber(), serverCert.getSerialNumber());
        assertNotEquals(root.getSerialNumber(), additionalCert.getSerialNumber());
        assertNotEquals(serverCert.getSerialNumber(), additionalCert.getSerialNumber());
    }

    @Test
    void aKeystoreOfAnOlderRootIsRemadeWhenAnotherIsMissing() throws Exception {
        File folder = newFolder();
        KeystoreConfig additional = keystoreConfig(folder, "additional.jks");
        AllegionEngageCertificateBootstrap.registerAdditionalKeystore(additional, "localhost");
        init(folder);
        File other = newFolder();
        // A second, unrelated root is generated in another folder, and additional.jks is reissued
        // under it, so the additional keystore no longer matches the root in folder.
        AllegionEngageKeystoreUtil.generateRootCA_DER(new File(other, "rootca.key"), new File(other, "rootca.crt"), new File(other, "rootca.der"));
        AllegionEngageKeystoreUtil.generateSingleKeystoreFromExistingCA(new File(other, "rootca.key"), new File(other, "rootca.crt"), additional, "localhost");
        // Deleting server.jks gives init a reason to act; the assertion confirms that the delete
        // really happened.
        assertTrue(new File(folder, "server.jks").delete());

        AllegionEngageCertificateBootstrap.InitResult result = init(folder);

        KeyStore additionalKs = AllegionEngageCertificateBootstrap.getKeyStore(new File(additional.getKeystore()).getAbsolutePath());
        // After init, the additional keystore must match the root that init returns, so an
        // out-of-date additional keystore is remade along with the missing server one.
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(additionalKs, result.rootCaDerBytes));
    }

    @Test
    void secondCallWithoutRegenerationLoadsTheSameRoot() throws Exception {
        File folder = newFolder();
        AllegionEngageCertificateBootstrap.InitResult first = init(folder);
        // The keystore's raw bytes are kept to prove that the second call does not rewrite the
        // file.
        byte[] jks = Files.readAllBytes(new File(folder, "server.jks").toPath());

        AllegionEngageCertificateBootstrap.InitResult second = init(folder);

        assertArrayEquals(first.rootCaDerBytes, second.rootCaDerBytes);
        assertArrayEquals(jks, Files.readAllBytes(new File(folder, "server.jks").toPath()));
        String alias = second.keyStore.aliases().nextElement();
        // Equal certificates under the same alias show that the loaded keystore holds the same
        // entry, not a freshly issued one.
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

        // Both overloads are checked, the in-memory KeyStore with DER bytes and the keystore file
        // with its password and a DER file; each must be true for its own root and false for the
        // other folder's root.
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(result.keyStore, result.rootCaDerBytes));
        assertTrue(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(jks, "changeit", new File(folder, "rootca.der")));
        assertFalse(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(result.keyStore, Files.readAllBytes(otherDer.toPath())));
        assertFalse(AllegionEngageKeystoreUtil.isKeystoreConsistentWithRootDer(jks, "changeit", otherDer));
    }

    @Test
    @Order(1)
    void extractsTheRootOfATlsServer() throws Exception {
        File folder = newFolder();
        AllegionEngageCertificateBootstrap.InitResult result = init(folder);
        // the JVM's trust store: the generated root (the default SSLContext is not yet made in this JVM)
        File trustFile = new File(folder, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore(result.rootCaDerBytes).store(out, "changeit".toCharArray());
        }
        // The javax.net.ssl properties are read when the default SSLContext is first made, which
        // is why this case is ordered to run before anything else in the JVM creates that context.
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        File extracted = newFolder();

        // Closing the server after extraction also ends its accept loop.
        try (SSLServerSocket server = serve(result.keyStore)) {
            // A null keystore config with a host and port asks the bootstrap to take the root from
            // that server and save it in the extracted folder.
            AllegionEngageCertificateBootstrap.ensureInitialized(extracted, "rootca.der", null, "localhost", server.getLocalPort());
        }

        // The extracted root must match the generated one byte for byte, both on disk and from the
        // static getter.
        assertArrayEquals(result.rootCaDerBytes, Files.readAllBytes(new File(extracted, "rootca.der").toPath()));
        assertArrayEquals(result.rootCaDerBytes, AllegionEngageCertificateBootstrap.getRootCaDerBytes());
    }

    /** openssl with the arguments given, run in the folder */
    static void openssl(File folder, String... args) throws Exception {
        // List.of is immutable, so the command is copied into an ArrayList before the arguments
        // are appended.
        List<String> cmd = new ArrayList<>(List.of(KeystoreUtil.OPENSSL_EXE));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, and both go to openssl.log in the working folder, so a
        // failing command leaves its output behind.
        Process p = new ProcessBuilder(cmd).directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "openssl.log")).start();
        // The exit code must be 0; the joined command line serves as the failure message.
        assertEquals(0, p.waitFor(), String.join(" ", cmd));
    }

    static void writePem(File file, String type, byte[] der) throws Exception {
        // The MIME encoder breaks the base64 into lines of 76 characters, the layout that PEM
        // files use.
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n");
    }

    static X509Certificate readCertificate(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** validateHttpsEndpointCertificate against an HTTPS server (answering 200) that presents the key and chain given */
    static void validate(byte[] rootDer, String host, PrivateKey key, Certificate... chain) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS"); // takes any chain
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", key, KeystoreConfig.DEFAULT_KEYSTORE_PASSWORD.toCharArray(), chain);
        // Bound to loopback on a free port; a backlog of 0 means the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext(keyStore)));
        server.createContext("/", exchange -> {
            // A response length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The host only names the URL; the port comes from the running server.
            AllegionEngageUtils.validateHttpsEndpointCertificate(rootDer, "https://" + host + ":" + server.getAddress().getPort() + "/", "lock");
        } finally {
            // Stopping in finally with no delay frees the port even when validation throws.
            server.stop(0);
        }
    }

    @Test
    void anHttpsEndpointMustPresentAValidChainOfTheRootWhateverItsHostName() throws Exception {
        File folder = newFolder();
        AllegionEngageCertificateBootstrap.InitResult result = init(folder);
        String alias = result.keyStore.aliases().nextElement();
        PrivateKey key = (PrivateKey) result.keyStore.getKey(alias, KeystoreConfig.DEFAULT_KEYSTORE_PASSWORD.toCharArray());
        // rootca.der is parsed directly by the X.509 factory, which accepts DER.
        Certificate root = readCertificate(new File(folder, "rootca.der")), server = result.keyStore.getCertificate(alias);
        // with the server's key, for localhost: a certificate of the root (accepted under any host name, as the chain is
        // pinned to the root, not the name), a self-signed one, an expired one of the root, one signed by the server certificate (no CA)
        writePem(new File(folder, "server.key"), "PRIVATE KEY", key.getEncoded());
        writePem(new File(folder, "server.pem"), "CERTIFICATE", server.getEncoded());
        // One CSR for CN=localhost on the server's own key; all four leaf certificates are made
        // from it, so the key passed to validate matches each of them.
        openssl(folder, "req", "-new", "-key", "server.key", "-subj", "/CN=localhost", "-out", "leaf.csr");
        openssl(folder, "x509", "-req", "-in", "leaf.csr", "-CA", "rootca.crt", "-CAkey", "rootca.key", "-days", "1", "-out", "localhost.pem");
        openssl(folder, "x509", "-req", "-in", "leaf.csr", "-signkey", "server.key", "-days", "1", "-out", "self.pem");
        // A negative day count puts the end of validity before now, so the certificate is already
        // expired.
        openssl(folder, "x509", "-req", "-in", "leaf.csr", "-CA", "rootca.crt", "-CAkey", "rootca.key", "-days", "-1", "-out", "expired.pem");
        // Signed by the server certificate, which is not a CA, so the chain from under.pem through
        // server to the root must be refused.
        openssl(folder, "x509", "-req", "-in", "leaf.csr", "-CA", "server.pem", "-CAkey", "server.key", "-days", "1", "-out", "under.pem");
        Certificate localhost = readCertificate(new File(folder, "localhost.pem"));

        // Chains are passed leaf first, then their issuer.
        validate(result.rootCaDerBytes, "localhost", key, localhost, root);
        validate(result.rootCaDerBytes, "127.0.0.1", key, localhost, root);
        assertThrows(SecurityException.class, () -> validate(result.rootCaDerBytes, "localhost", key, readCertificate(new File(folder, "self.pem")), root));
        // The expired certificate is sent alone, without the root.
        assertThrows(SecurityException.class, () -> validate(result.rootCaDerBytes, "localhost", key, readCertificate(new File(folder, "expired.pem"))));
        assertThrows(SecurityException.class, () -> validate(result.rootCaDerBytes, "localhost", key, readCertificate(new File(folder, "under.pem")), server));
    }

    @Test
    void anHttpsEndpointThatNeverAnswersTimesOut() throws Exception {
        // Only a root is needed here, because the endpoint never gets as far as presenting a
        // certificate.
        byte[] root = init(newFolder()).rootCaDerBytes;
        // The loopback socket never calls accept: the system completes the TCP connection into a
        // backlog of 1, but no TLS reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The preemptive timeout aborts the inner call after 30 seconds, so a validation that
            // waits forever fails the case instead of hanging it; the inner assertThrows returns
            // the exception it caught.
            RuntimeException e = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(RuntimeException.class,
                    () -> AllegionEngageUtils.validateHttpsEndpointCertificate(root, "https://localhost:" + silent.getLocalPort() + "/", "lock")));
            // The failure must not be a SecurityException, which keeps an endpoint that times out
            // distinct from one that presents a bad chain.
            assertFalse(e instanceof SecurityException, e.toString());
        }
    }
}
