// Stand-in for the Z9 platform's class: writes a credential's fields into bits as a binary format lays them out, and reads them back.
package z9.drivers.access.dataformat;

import java.math.BigInteger;

import z9.meta.ObjectModel;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryElementType;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;

public class DataFormatter {
    private final BinaryFormat binaryFormat;
    /** when decoding, the bits of a field with a static value must hold that value */
    private final boolean checkStaticValues;

    private DataFormatter(BinaryFormat binaryFormat, boolean checkStaticValues) {
        this.binaryFormat = binaryFormat;
        this.checkStaticValues = checkStaticValues;
    }

    public static DataFormatter forDataFormat(BinaryFormat binaryFormat) {
        return new DataFormatter(binaryFormat, true);
    }

    public static DataFormatter forDataFormat(BinaryFormat binaryFormat, boolean checkStaticValues) {
        return new DataFormatter(binaryFormat, checkStaticValues);
    }

    /** reads each field (but those with a static value) from its bits, most significant bit first */
    public DecodedRead decode(BitBuffer bitBuffer) throws DataFormatterException {
        DecodedRead decodedRead = new DecodedRead(new DecodedReadElement[0]);
        for (BinaryElement element : binaryFormat.getElements()) {
            if (element.getType() != BinaryElementType.FIELD) {
                continue;
            }
            FieldBinaryElement e = ObjectModel.proxySafeCast(element, FieldBinaryElement.class);
            if (e.getStartBit() < 0 || e.getStartBit() + e.getNumBits() > bitBuffer.size()) {
                throw new DataFormatterException(e.getField() + " outside the " + bitBuffer.size() + " bits read");
            }
            BigInteger value = BigInteger.ZERO;
            for (int i = 0; i < e.getNumBits(); i++) {
                value = bitBuffer.get(e.getStartBit() + i) ? value.shiftLeft(1).setBit(0) : value.shiftLeft(1);
            }
            if (e.getStaticValue() == null) {
                decodedRead.getElements().add(new DecodedReadElement(e.getField(), value));
            } else if (checkStaticValues && !value.equals(e.getStaticValue())) {
                throw new DataFormatterException(e.getField() + "=" + value + ", not its static value " + e.getStaticValue());
            }
        }
        return decodedRead;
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
