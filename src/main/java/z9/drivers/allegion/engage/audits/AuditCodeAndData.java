package z9.drivers.allegion.engage.audits;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * An audit value decoded: its {@link AuditCode} and the variable data it carries (see {@link AuditCode#data(int)}).
 */
public class AuditCodeAndData {

    /** null if the audit value matches no known code */
    @CheckForNull
    public final AuditCode code;

    /** null if the code carries no data */
    @CheckForNull
    public final Integer data;

    public AuditCodeAndData(@CheckForNull AuditCode code, @CheckForNull Integer data) {
        this.code = code;
        this.data = data;
    }

    @Override
    public String toString() {
        return "AuditCodeAndData [code=" + code + ", data=" + data + "]";
    }
}
