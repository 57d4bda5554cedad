// Stand-in for the Z9 platform's class: makes a driver's daemon threads, in its thread group, named and numbered.
package z9.drivers;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class TrackingThreadFactory implements ThreadFactory {
    private final ThreadGroup threadGroup;
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public TrackingThreadFactory(ThreadGroup threadGroup, String name) {
        this.threadGroup = threadGroup;
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(threadGroup, r, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    }
}
