// Stand-in for the Z9 platform's class: the object model: the entity classes the database maps, and proxy-safe casts.
package z9.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Hibernate;

import z9.om.Account;
import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.basic.BasicDataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.GeneralDevRestriction;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorConfig;
import z9.om.dev.types.NodeDev;
import z9.om.evt.Evt;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.policy.templated.TemplatedPolicy;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.HolType;
import z9.om.sched.Sched;
import z9.om.sched.SchedElement;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.om.sync.SyncStateElement;

public class ObjectModel {
    /** Joda-Time pattern of ISO 8601 date-times */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    /** the entities of the drivers, mapped when their classes are present */
    static final String[] DRIVER_ENTITY_CLASS_NAMES = {
        "z9.drivers.allegion.engage.om.AllegionEngageDoorDevModConfig",
    };

    private final List<Class<?>> entityClasses = new ArrayList<>(List.of(
            Account.class, Site.class, EncryptionKey.class,
            Dev.class, Door.class, Controller.class, NodeDev.class, DoorConfig.class, DevModConfig.class, DevAspectState.class,
            Cred.class, CredHolder.class, CredTemplate.class, DoorAccessPriv.class,
            DataLayout.class, BasicDataLayout.class, DataFormat.class, BinaryFormat.class, BinaryElement.class,
            FieldBinaryElement.class,
            Sched.class, SchedElement.class, HolCal.class, Hol.class, HolType.class,
            Policy.class, TemplatedPolicy.class, ScheduledDoorModePolicy.class, SoftwareUpdate.class,
            DevAspectStatePolicyAssertion.class, GeneralDevRestriction.class,
            Evt.class, SyncStateElement.class));

    public ObjectModel() {
        for (String className : DRIVER_ENTITY_CLASS_NAMES) {
            try {
                entityClasses.add(Class.forName(className));
            } catch (ClassNotFoundException e) {
                // that driver is not part of this build
            }
        }
    }

    public List<Class<?>> getEntityClasses() {
        return Collections.unmodifiableList(entityClasses);
    }

    /** the object itself, not a lazy-loading proxy of it, as a {@code clazz} */
    public static <T> T proxySafeCast(Object o, Class<T> clazz) {
        return o == null ? null : clazz.cast(Hibernate.unproxy(o));
    }
}
