// Stand-in for the Z9 platform's class: coordinates the driver instances of the daemon: each gets a distributor of servicing claims over one shared claim table.
package z9.drivers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.om.dev.DevPlatform;

public class DriverCoordinator {
    private final Map<String, DriverManagedStateDistributor.Claim> claims = new ConcurrentHashMap<>();
    private final AtomicInteger instances = new AtomicInteger();

    /** a distributor of its own for one driver instance of the platform */
    public DriverManagedStateDistributor getDriverManagedStateDistributor(DevPlatform devPlatform, String driverClassName) {
        return new DriverManagedStateDistributor(devPlatform + "/" + driverClassName + "#" + instances.incrementAndGet(),
                claims);
    }
}
