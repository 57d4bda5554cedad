// Stand-in for the Z9 platform's class: where a TLS listener's keystore is and its password.
package z9.config;

public class KeystoreConfig {
    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    private String keystore;
    private String keystorePassword = DEFAULT_KEYSTORE_PASSWORD;

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
}
