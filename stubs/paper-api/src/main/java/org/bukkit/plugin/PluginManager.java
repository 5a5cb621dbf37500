// Stand-in for the Paper API: loads, enables and disables plug-ins, keeps their permission defaults and dispatches events.
package org.bukkit.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private final Server server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    public Plugin[] getPlugins() { return plugins.toArray(Plugin[]::new); }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Loads a plug-in jar as a server does: its plugin.yml names the main class, loaded in a class loader of its own,
     * and declares the commands and the permissions with their defaults.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        var loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()) {
            // The jar's own classes come first, so it runs from its jar even where the host's class path holds it too.
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    var found = findLoadedClass(name);
                    if (found == null && findResource(name.replace('.', '/') + ".class") != null) found = findClass(name);
                    return found != null ? found : super.loadClass(name, resolve);
                }
            }
        };
        var source = loader.findResource("plugin.yml");
        if (source == null) throw new FileNotFoundException(jar + " holds no plugin.yml");
        Map<String, Object> description;
        try (var in = source.openStream()) { description = new Yaml().load(in); }
        var plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        var usages = new HashMap<String, String>();
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, command) ->
                usages.put(name, command == null ? null : (String) command.get("usage")));
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
                permissionDefaults.put(name, permission != null && List.of("true", "not op").contains(String.valueOf(permission.get("default")))));
        addPlugin(plugin, new PluginDescriptionFile(String.valueOf(description.get("name")), String.valueOf(description.get("version"))), usages);
        return plugin;
    }

    public void addPlugin(JavaPlugin plugin, PluginDescriptionFile description, Map<String, String> commands) {
        plugin.init(server, description, commands);
        plugins.add(plugin);
    }

    /** A permission that no plugin.yml declares defaults to false, as for a player who is not an operator. */
    public boolean permissionDefault(String permission) { return permissionDefaults.getOrDefault(permission, false); }

    /** Runs onEnable, then fires PluginEnableEvent unless the plug-in disabled itself. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.print("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        var java = (JavaPlugin) plugin;
        java.setEnabled(true);
        try {
            java.onEnable();
        } catch (RuntimeException failure) {
            server.print("Error occurred while enabling " + plugin.getName() + ": " + failure);
            disablePlugin(plugin);
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    /** Runs onDisable, fires PluginDisableEvent, cancels the plug-in's tasks and drops its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.print("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        var java = (JavaPlugin) plugin;
        java.setEnabled(false);
        try {
            java.onDisable();
        } catch (RuntimeException failure) {
            server.print("Error occurred while disabling " + plugin.getName() + ": " + failure);
        }
        callEvent(new PluginDisableEvent(plugin));
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Registers each public method marked @EventHandler that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (var method : listener.getClass().getMethods()) {
            var handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            registerEvent(method.getParameterTypes()[0].asSubclass(Event.class), listener, handler.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    throw new IllegalStateException(failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            }, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        HandlerList.REGISTERED.add(new HandlerList.Registration(type, listener, priority, executor, plugin, ignoreCancelled));
    }

    /** Hands the event to this server's listeners of its type, by priority; a cancelled event skips those that ignore it. */
    public void callEvent(Event event) {
        HandlerList.REGISTERED.stream()
                .filter(entry -> entry.plugin().getServer() == server && entry.type().isInstance(event))
                .sorted(Comparator.comparing(HandlerList.Registration::priority))
                .forEach(entry -> {
                    if (entry.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) return;
                    try {
                        entry.executor().execute(entry.listener(), event);
                    } catch (RuntimeException failure) {
                        server.print("Could not pass " + event.getClass().getSimpleName() + " to " + entry.plugin().getName() + ": " + failure);
                    }
                });
    }
}
