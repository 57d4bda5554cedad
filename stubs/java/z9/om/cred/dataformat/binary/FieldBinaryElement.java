// Stand-in for the Z9 platform's class: a credential field at a bit range (most significant bit first), or a static value.
package z9.om.cred.dataformat.binary;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.cred.dataformat.DataFormatField;

@Entity
public class FieldBinaryElement extends BinaryElement {
    @Enumerated(EnumType.STRING)
    private DataFormatField field;
    private int startBit;
    private int numBits;
    @Column(precision = 40, scale = 0)
    private BigInteger staticValue;

    protected FieldBinaryElement() {
    }

    @Override
    public BinaryElementType getType() {
        return BinaryElementType.FIELD;
    }

    public DataFormatField getField() { return field; }
    public int getStartBit() { return startBit; }
    public int getNumBits() { return numBits; }
    public BigInteger getStaticValue() { return staticValue; }
}
