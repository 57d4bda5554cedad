// Stand-in for the Z9 platform's class: one field's value of a credential read.
package z9.drivers.access.dataformat;

import java.math.BigInteger;

import z9.om.cred.dataformat.DataFormatField;

public class DecodedReadElement {
    public final DataFormatField field;
    public final BigInteger value;

    public DecodedReadElement(DataFormatField field, BigInteger value) {
        this.field = field;
        this.value = value;
    }
}
