// Stand-in for the Z9 platform's class: credential data that does not fit its format.
package z9.drivers.access.dataformat;

public class DataFormatterException extends Exception {
    public DataFormatterException(String message) {
        super(message);
    }
}
