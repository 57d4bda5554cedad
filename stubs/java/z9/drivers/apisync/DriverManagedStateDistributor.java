// Stand-in for the Z9 platform's class: one driver instance's claims on the devices it services, so that only one instance writes a device's state; claims live in memory and lapse unless renewed.
package z9.drivers.apisync;

import java.util.Map;

import z9.xml.DevRef;

public class DriverManagedStateDistributor {
    /** a claim not renewed for this long lapses */
    public static final long CLAIM_TTL_MILLIS = 30_000;

    private final String owner;
    /** device ("type:unid") -> its claim, shared by all instances of the coordinator */
    private final Map<String, Claim> claims;

    public DriverManagedStateDistributor(String owner, Map<String, Claim> claims) {
        this.owner = owner;
        this.claims = claims;
    }

    public static class Claim {
        final String owner;
        final long expiresAt;

        Claim(String owner, long expiresAt) {
            this.owner = owner;
            this.expiresAt = expiresAt;
        }
    }

    /** claims the device if no other instance holds it; true if this instance holds it now */
    public boolean claim(DevRef devRef, String op) {
        return claimOrRenew(devRef, op);
    }

    /** as {@link #claim}, and a claim this instance holds is renewed */
    public boolean claimOrRenew(DevRef devRef, String op) {
        long now = System.currentTimeMillis();
        Claim claim = claims.compute(key(devRef), (k, c) -> c == null || c.owner.equals(owner) || c.expiresAt < now
                ? new Claim(owner, now + CLAIM_TTL_MILLIS) : c);
        return claim.owner.equals(owner);
    }

    /** gives up this instance's claim on the device */
    public void release(DevRef devRef, String op) {
        claims.computeIfPresent(key(devRef), (k, c) -> c.owner.equals(owner) ? null : c);
    }

    private static String key(DevRef devRef) {
        return devRef.type + ":" + devRef.unid;
    }
}
