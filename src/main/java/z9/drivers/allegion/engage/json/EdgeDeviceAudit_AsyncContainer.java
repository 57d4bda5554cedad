/*
 * Wraps one EdgeDeviceAudit under the "asyncEvent" key, together with HMAC general parameters and
 * HMAC data, for Gson. toString lists only the members that are set.
 */
package z9.drivers.allegion.engage.json;

import com.google.gson.annotations.SerializedName;

import z9.obfuscation.Obfuscate;

@Obfuscate
public class EdgeDeviceAudit_AsyncContainer {
    @SerializedName("asyncEvent")
    public EdgeDeviceAudit asyncEvent;

    @SerializedName("genPrmtrs")
    public HMACGeneralParameters hmacGeneralParameters;

    @SerializedName("hmacData")
    public HMACData hmacData;

    /**
     * No-argument constructor for Gson and for callers that fill every field themselves.
     */
    public EdgeDeviceAudit_AsyncContainer() {}

    /**
     * Sets only the event; both HMAC fields stay null until a caller assigns them.
     */
    public EdgeDeviceAudit_AsyncContainer(EdgeDeviceAudit asyncEvent) {
        this.asyncEvent = asyncEvent;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("EdgeDeviceAudit_AsyncContainer [");
        if (asyncEvent != null) {
            builder.append("asyncEvent=");
            builder.append(asyncEvent);
            builder.append(", ");
        }
        if (hmacGeneralParameters != null) {
            builder.append("hmacGeneralParameters=");
            builder.append(hmacGeneralParameters);
            builder.append(", ");
        }
        if (hmacData != null) {
            builder.append("hmacData=");
            builder.append(hmacData);
        }
        builder.append("]");

        return builder.toString();
    }
}
