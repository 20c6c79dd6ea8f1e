// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.Future;

public class ScheduledTask {
    private volatile boolean cancelled;
    volatile Future<?> future;

    public void cancel() { cancelled = true; Future<?> f = future; if (f != null) f.cancel(false); }
    public boolean isCancelled() { return cancelled; }
}
