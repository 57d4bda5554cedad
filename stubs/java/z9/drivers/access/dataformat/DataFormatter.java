// Stand-in for the Z9 platform's class: writes a credential's fields into bits as a binary format lays them out.
package z9.drivers.access.dataformat;

import java.math.BigInteger;

import z9.meta.ObjectModel;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryElementType;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;

public class DataFormatter {
    private final BinaryFormat binaryFormat;

    private DataFormatter(BinaryFormat binaryFormat) {
        this.binaryFormat = binaryFormat;
    }

    public static DataFormatter forDataFormat(BinaryFormat binaryFormat) {
        return new DataFormatter(binaryFormat);
    }

    /** writes each field (its static value if it has one), most significant bit first, at the field's bits */
    public void encode(BitBuffer bitBuffer, DecodedRead decodedRead) throws DataFormatterException {
        for (BinaryElement element : binaryFormat.getElements()) {
            if (element.getType() != BinaryElementType.FIELD) {
                continue;
            }
            FieldBinaryElement e = ObjectModel.proxySafeCast(element, FieldBinaryElement.class);
            BigInteger value = e.getStaticValue() != null ? e.getStaticValue() : decodedRead.get(e.getField());
            if (value == null) {
                throw new DataFormatterException("No value for " + e.getField());
            }
            if (value.signum() < 0 || value.bitLength() > e.getNumBits()) {
                throw new DataFormatterException(e.getField() + "=" + value + " does not fit in " + e.getNumBits() + " bits");
            }
            if (e.getStartBit() < 0 || e.getStartBit() + e.getNumBits() > bitBuffer.size()) {
                throw new DataFormatterException(e.getField() + " at bits " + e.getStartBit() + ".." + (e.getStartBit()
                        + e.getNumBits() - 1) + " outside the " + bitBuffer.size() + " bits of the format");
            }
            for (int i = 0; i < e.getNumBits(); i++) {
                bitBuffer.set(e.getStartBit() + i, value.testBit(e.getNumBits() - 1 - i));
            }
        }
    }
}
