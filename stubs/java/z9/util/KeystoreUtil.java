// Stand-in for the Z9 platform's class: where the openssl and keytool programs are.
package z9.util;

import java.io.File;

public class KeystoreUtil {
    /** openssl from the PATH, or the one the system property z9.openssl names */
    public static final String OPENSSL_EXE = System.getProperty("z9.openssl", "openssl");

    /** folder of the openssl program (its cnf folder holds openssl.cnf on Windows) */
    public static final String OPENSSL_BIN_DIR = new File(OPENSSL_EXE).getAbsoluteFile().getParent();

    /** keytool of the running JDK */
    public static final String KEYTOOL_EXE = new File(System.getProperty("java.home"), "bin/keytool").getPath();
}
