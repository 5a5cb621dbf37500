// Stand-in for the Paper API: runs plug-in tasks on the server's main thread, one tick at a time.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final Queue<BukkitTask> tasks = new ConcurrentLinkedQueue<>();
    private final BiConsumer<Plugin, RuntimeException> failures;
    private volatile long tick;

    public BukkitScheduler(BiConsumer<Plugin, RuntimeException> failures) { this.failures = failures; }

    /** May be called from any thread; the task runs on the main thread at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable work) { return runTaskTimer(plugin, work, 0, 0); }

    /** Delay and period are in ticks; a period of 0 or less runs the task once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        var task = new BukkitTask(plugin, work, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public void cancelTasks(Plugin plugin) { tasks.forEach(task -> { if (task.plugin == plugin) task.cancel(); }); }

    /** Called by the server's main thread: runs every task that is due. */
    public void tick() {
        var now = ++tick;
        for (var task : tasks) {
            if (task.isCancelled()) tasks.remove(task);
            if (task.isCancelled() || task.due > now) continue;
            try {
                task.work.run();
            } catch (RuntimeException failure) {
                failures.accept(task.plugin, failure);
            }
            if (task.period > 0) task.due = now + task.period;
            else {
                task.cancel();
                tasks.remove(task);
            }
        }
    }
}
