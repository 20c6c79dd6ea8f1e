// Stand-in for the Paper API: only what SafeSync calls.
package io.papermc.paper.threadedregions.scheduler;

public interface EntityScheduler {
    ScheduledTask run(org.bukkit.plugin.Plugin plugin, java.util.function.Consumer<ScheduledTask> task, Runnable retired);
}
