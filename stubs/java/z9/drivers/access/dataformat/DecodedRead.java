// Stand-in for the Z9 platform's class: the field values of a credential read (or to be written).
package z9.drivers.access.dataformat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import z9.om.cred.dataformat.DataFormatField;

public class DecodedRead {
    private final List<DecodedReadElement> elements;

    public DecodedRead(DecodedReadElement[] elements) {
        this.elements = new ArrayList<>(Arrays.asList(elements));
    }

    /** modifiable */
    public List<DecodedReadElement> getElements() {
        return elements;
    }

    /** the field's value, or null */
    public BigInteger get(DataFormatField field) {
        for (DecodedReadElement e : elements) {
            if (e.field == field) {
                return e.value;
            }
        }
        return null;
    }
}
