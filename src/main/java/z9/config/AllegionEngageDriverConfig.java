package z9.config;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Settings shared by the ENGAGE drivers, read from the daemon config.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class AllegionEngageDriverConfig {
    /** Host the locks download firmware from; when blank, Allegion's public firmware host */
    private String firmwareUpdateHost;

    /** Data layouts (1..4) a credential is encoded with when its template names none */
    private Integer numDataLayoutsToApplyWhenUnspecified;

    /** Whether Wi-Fi locks get random user ids kept as sync state, instead of credential unids */
    private Boolean useSyncStateForUserIdTracking;

    public String getFirmwareUpdateHost() {
        return firmwareUpdateHost;
    }

    /** @return {@link #numDataLayoutsToApplyWhenUnspecified}, or 1 when it is not set */
    public int getNumDataLayoutsToApplyWhenUnspecified_NullSafe() {
        return (numDataLayoutsToApplyWhenUnspecified != null) ? numDataLayoutsToApplyWhenUnspecified : 1;
    }

    public Boolean getUseSyncStateForUserIdTracking() {
        return useSyncStateForUserIdTracking;
    }
}
