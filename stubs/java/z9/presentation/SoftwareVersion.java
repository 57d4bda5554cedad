// Stand-in for the Z9 platform's class: the product's name and the subject values of the certificates it makes.
package z9.presentation;

public class SoftwareVersion {
    public static final String PRODUCT = "Z9 Security";
    public static final String DOMAIN = "z9security.com";
    public static final String CERT_COUNTRY = "US";
    public static final String CERT_STATE_OR_PROVINCE = "Colorado";
    public static final String CERT_LOCALITY = "Denver";
    public static final String CERT_ORGANIZATION = "Z9 Security";
}
