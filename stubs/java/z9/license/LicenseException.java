// Stand-in for the Z9 platform's class: the licence does not allow what was asked.
package z9.license;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
