// Stand-in for the Paper API: a task in the scheduler, run once or every period ticks until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    final Plugin plugin;
    final Runnable work;
    final long period;
    volatile long due;
    private volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable work, long due, long period) {
        this.plugin = plugin;
        this.work = work;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
    boolean isCancelled() { return cancelled; }
}
