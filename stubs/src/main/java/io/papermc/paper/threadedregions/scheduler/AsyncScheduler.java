// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.*;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * A class over a given executor in this stub; in Paper, AsyncScheduler is an interface the server
 * supplies.
 */
public final class AsyncScheduler {
    private final ScheduledExecutorService pool;

    public AsyncScheduler(ScheduledExecutorService pool) { this.pool = pool; }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return runDelayed(plugin, task, 0, TimeUnit.MILLISECONDS); }
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit) {
        ScheduledTask t = new ScheduledTask();
        t.future = pool.schedule(wrap(plugin, task, t), delay, unit);
        return t;
    }
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        ScheduledTask t = new ScheduledTask();
        t.future = pool.scheduleAtFixedRate(wrap(plugin, task, t), initialDelay, period, unit);
        return t;
    }
    private static Runnable wrap(Plugin plugin, Consumer<ScheduledTask> task, ScheduledTask t) {
        return () -> {
            if (!t.isCancelled()) try { task.accept(t); } catch (Throwable e) { plugin.getLogger().log(java.util.logging.Level.WARNING, "Async task of " + plugin.getName() + " failed", e); }
        };
    }
}
