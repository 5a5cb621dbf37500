// Stand-in for the Paper API: holds every registered listener; each event class names one for its getHandlerList.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    public record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                               EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    /** Every registration of every server in this JVM; the plug-in manager keeps to its own server's. */
    public static final List<Registration> REGISTERED = new CopyOnWriteArrayList<>();

    public static void unregisterAll(Listener listener) { REGISTERED.removeIf(entry -> entry.listener() == listener); }
    public static void unregisterAll(Plugin plugin) { REGISTERED.removeIf(entry -> entry.plugin() == plugin); }
}
