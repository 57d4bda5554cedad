// Stand-in for the Z9 platform's class: a platform object that is not converted on purpose (not an error).
package z9.drivers;

public class SkipDomainObjectException extends UnconvertableDomainObjectException {
    public SkipDomainObjectException(String message) {
        super(message);
    }
}
