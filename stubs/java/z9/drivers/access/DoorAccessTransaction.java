// Stand-in for the Z9 platform's class: derives a credential's restrictions at a door; picks the card fields from a read.
package z9.drivers.access;

import java.math.BigInteger;

import z9.drivers.access.dataformat.DecodedRead;
import z9.om.cred.Cred;
import z9.om.cred.dataformat.DataFormatField;
import z9.om.dev.types.Door;
import z9.om.sched.SchedRestriction;

public class DoorAccessTransaction {
    /** the card number, facility code and issue code of a read (each null when the read has none) */
    public static class DecodedReadFields_Tuple {
        public final BigInteger credNum;
        public final Integer facilityCode;
        public final BigInteger issueCode;

        DecodedReadFields_Tuple(BigInteger credNum, Integer facilityCode, BigInteger issueCode) {
            this.credNum = credNum;
            this.facilityCode = facilityCode;
            this.issueCode = issueCode;
        }
    }

    public static DecodedReadFields_Tuple extractDecodedReadFields_Tuple(DecodedRead decodedRead) {
        BigInteger facilityCode = decodedRead.get(DataFormatField.FACILITY_CODE);
        return new DecodedReadFields_Tuple(decodedRead.get(DataFormatField.CRED_NUM),
                facilityCode == null ? null : facilityCode.intValueExact(), decodedRead.get(DataFormatField.ISSUE_CODE));
    }

    /**
     * Fills {@code result.schedRestriction} with the schedules the credential's privileges for the door allow (empty when
     * one allows access always).
     * @return false if the credential has no access to the door
     */
    public static boolean computeDerivedDoorAccessRestrictions(Cred cred, Door door, DerivedDoorAccessRestrictions result) {
        SchedsOrAlways schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(cred, door, null);
        if (schedsOrAlways.isNever()) {
            return false;
        }
        result.schedRestriction = new SchedRestriction();
        if (!schedsOrAlways.always) {
            result.schedRestriction.schedUnids.addAll(schedsOrAlways.schedUnids);
        }
        return true;
    }
}
