// Stand-in for the Z9 platform's class: a credential's terms of access (validity dates, door access modifiers).
package z9.drivers.access;

import java.util.Date;

import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessModifiers;

public class AccessTransaction {
    /** never null */
    public static DoorAccessModifiers getDoorAccessModifiers(Cred cred) {
        return cred.getDoorAccessModifiers() != null ? cred.getDoorAccessModifiers() : new DoorAccessModifiers();
    }

    public static Date getEffective(Cred cred) {
        return cred.getEffective();
    }

    public static Date getExpires(Cred cred) {
        return cred.getExpires();
    }
}
