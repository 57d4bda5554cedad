// Stand-in for the Z9 platform's class: a platform object that cannot be converted to (or from) a device's form.
package z9.drivers;

public class UnconvertableDomainObjectException extends Exception {
    public UnconvertableDomainObjectException(String message) {
        super(message);
    }

    public UnconvertableDomainObjectException(Throwable cause) {
        super(cause);
    }
}
