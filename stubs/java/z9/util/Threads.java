// Stand-in for the Z9 platform's class: thread pools.
package z9.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class Threads {
    public static ScheduledExecutorService newScheduledExecutorService(ThreadFactory threadFactory, int numThreads) {
        return Executors.newScheduledThreadPool(numThreads, threadFactory);
    }
}
