// Stand-in for the Z9 platform's class: a data layout made of one data format.
package z9.om.cred.datalayout.basic;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;

@Entity
public class BasicDataLayout extends DataLayout {
    @ManyToOne
    private DataFormat dataFormat;

    @Override
    public DataLayoutType getLayoutType() {
        return DataLayoutType.BASIC;
    }

    public DataFormat getDataFormat() { return dataFormat; }
}
