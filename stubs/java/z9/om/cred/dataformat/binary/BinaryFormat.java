// Stand-in for the Z9 platform's class: a binary credential format (e.g. 26-bit Wiegand): its length and elements.
package z9.om.cred.dataformat.binary;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatType;

@Entity
public class BinaryFormat extends DataFormat {
    private int maxBits;
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn
    private List<BinaryElement> elements = new ArrayList<>();

    @Override
    public DataFormatType getDataFormatType() {
        return DataFormatType.BINARY;
    }

    public int getMaxBits() { return maxBits; }
    public List<BinaryElement> getElements() { return elements; }
}
