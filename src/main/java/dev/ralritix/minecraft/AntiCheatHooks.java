/*
 * Detects anti-cheat plugins from a fixed catalog, attaches an alert listener to each supported
 * one, and keeps one status per catalog entry for statuses() to report. refresh() runs at
 * construction and again whenever any plugin enables. It rescans the plugin manager, leaves live
 * hooks alone, and re-decides every other entry. Violations go through capture() into the shared
 * AntiCheatQueue, where a full queue or a malformed alert only raises its dropped count. The hooks
 * and hookedPlugins maps are plain HashMaps used by refresh, unhook and close. The states map is a
 * ConcurrentHashMap because listener callbacks also write to it through failed().
 */
package dev.ralritix.minecraft;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

final class AntiCheatHooks implements Listener, AutoCloseable {
    /**
     * Catalog row. id is the status key, names are aliases matched case-insensitively against
     * installed plugin names, and events are fully qualified event class names that hookBukkit
     * tries in order.
     */
    private record Adapter(String id, List<String> names, List<String> events, boolean violations) {}

    /**
     * Entries with an empty event list are reported as unsupported unless refresh gives them a
     * dedicated adapter class. statuses() follows this order, so its 13 entries stay under the
     * 20-status limit in AntiCheatQueue.batch.
     */
    private static final List<Adapter> CATALOG = List.of(
        new Adapter("grim", List.of("GrimAC"), List.of(), false),
        new Adapter("spartan", List.of("Spartan"), List.of(
            "ai.idealistic.spartan.api.PlayerViolationEvent",
            "me.vagdedes.spartan.api.PlayerViolationEvent"), false),
        new Adapter("matrix", List.of("Matrix"), List.of("me.rerere.matrix.api.events.PlayerViolationEvent"), true),
        new Adapter("vulcan", List.of("Vulcan"), List.of(), false),
        new Adapter("nocheatplus", List.of("NoCheatPlus"), List.of(), false),
        new Adapter("themis", List.of("Themis"), List.of(), false),
        new Adapter("lightanticheat", List.of("LightAntiCheat"),
            List.of("me.vekster.lightanticheat.api.event.LACViolationEvent"), false),
        new Adapter("negativity", List.of("Negativity"),
            List.of("com.elikill58.negativity.spigot.listeners.PlayerCheatAlertEvent"), false),
        new Adapter("intave", List.of("Intave"), List.of(), false),
        new Adapter("polar", List.of("Polar"), List.of(), false),
        new Adapter("karhu", List.of("Karhu"), List.of(), false),
        new Adapter("aac", List.of("AAC"), List.of(), false),
        new Adapter("verus", List.of("Verus"), List.of(), false));
    private final JavaPlugin owner;
    private final AntiCheatQueue queue;
    private final boolean enabled;
    /**
     * Closers for live hooks, keyed by adapter id. An entry exists only while that adapter is
     * attached.
     */
    private final Map<String, AutoCloseable> hooks = new HashMap<>();
    /**
     * The plugin object each hook was built for. refresh compares it by identity, so a reloaded
     * plugin that is a new object gets rehooked.
     */
    private final Map<String, Plugin> hookedPlugins = new HashMap<>();
    private final Map<String, AntiCheatQueue.AdapterStatus> states = new ConcurrentHashMap<>();
    /**
     * Set once by close(). refresh, capture and the listener callbacks check it so nothing is
     * queued after shutdown.
     */
    private volatile boolean closed;
    /**
     * Time of the last logged warning, read by warn() to throttle output.
     */
    private volatile long lastWarning;

    AntiCheatHooks(JavaPlugin owner, AntiCheatQueue queue, boolean enabled) {
        this.owner = owner;
        this.queue = queue;
        this.enabled = enabled;
        // Registers the enable and disable handlers before the first scan, so plugins that load
        // later trigger refresh.
        owner.getServer().getPluginManager().registerEvents(this, owner);
        refresh();
    }

    List<AntiCheatQueue.AdapterStatus> statuses() {
        // Ids that refresh has never written report not_installed, so the result always has one
        // status per catalog entry, in catalog order.
        return CATALOG.stream().map(adapter -> states.getOrDefault(adapter.id(), new AntiCheatQueue.AdapterStatus(
            adapter.id(), null, "not_installed", "No matching plugin is installed."))).toList();
    }

    void refresh() {
        if (closed) return;
        for (Adapter adapter : CATALOG) {
            Plugin plugin = null;
            // The first installed plugin whose name matches any alias of this entry is used.
            for (Plugin installed : owner.getServer().getPluginManager().getPlugins()) {
                if (adapter.names().stream().anyMatch(name -> name.equalsIgnoreCase(installed.getName()))) {
                    plugin = installed;
                    break;
                }
            }
            // The version is sanitized once here and reused by the status and by every alert from
            // this hook.
            final String version = plugin == null ? null : version(plugin);
            final var current = states.get(adapter.id());
            // An adapter that is still hooked to the same enabled plugin is left untouched.
            if (plugin != null && plugin == hookedPlugins.get(adapter.id()) && plugin.isEnabled()
                    && current != null && current.status().equals("hooked")) continue;
            // Any previous hook is closed before the entry is re-decided. A disabled plugin, or
            // one reloaded as a new object, therefore never keeps a stale listener.
            unhook(adapter.id());
            if (plugin == null) {
                state(adapter.id(), null, "not_installed", "No matching plugin is installed.");
                continue;
            }
            if (!enabled) {
                // Keep detected plugin information without registering an alert adapter.
                state(adapter.id(), version, "disabled", "Anti-cheat tracking is disabled in the bridge configuration.");
                continue;
            }
            if (!plugin.isEnabled()) {
                state(adapter.id(), version, "disabled", "The installed anti-cheat plugin is disabled.");
                continue;
            }
            // The gate uses the sanitized version string. For example, "1.9.2" passes, while "2.0"
            // or "unknown" is marked unsupported. version is non-null here because plugin is
            // non-null.
            if (adapter.id().equals("negativity") && !version.startsWith("1.")) {
                state(adapter.id(), version, "unsupported", "Only the verified free Negativity 1.x API is supported; premium 2.x compatibility is not claimed.");
                continue;
            }
            // Adapters without a verified public event remain visibly unhooked.
            if (!adapter.id().equals("grim") && !adapter.id().equals("nocheatplus") && adapter.events().isEmpty()) {
                state(adapter.id(), version, "unsupported",
                    "Detected, but this bridge has no verified public event adapter for this plugin.");
                continue;
            }
            try {
                // Two ids use dedicated adapter classes whose types are loaded through the
                // anti-cheat plugin's own class loader. Each receives a sink that forwards to
                // capture and a failure callback that marks the adapter as error. Every other id
                // goes through hookBukkit.
                final AutoCloseable hook = adapter.id().equals("grim")
                    ? new GrimAdapter(
                        owner, GrimAdapter.Types.load(plugin.getClass().getClassLoader()),
                        (uuid, username, check, violations) ->
                            capture(adapter.id(), version, uuid, username, check, violations),
                        failure -> failed(adapter.id(), version))
                    : adapter.id().equals("nocheatplus")
                    ? new NoCheatPlusAdapter(
                        NoCheatPlusAdapter.Types.load(plugin.getClass().getClassLoader()),
                        (uuid, username, check, violations) ->
                            capture(adapter.id(), version, uuid, username, check, violations),
                        failure -> failed(adapter.id(), version))
                    : hookBukkit(adapter, plugin, version);
                // The hook is recorded only after construction succeeds. The check at the top of the
                // loop compares against the stored plugin by identity.
                hooks.put(adapter.id(), hook);
                hookedPlugins.put(adapter.id(), plugin);
                // Detail text is chosen per id. It must stay within the 160 printable characters
                // that AdapterStatus accepts, or state() throws.
                state(adapter.id(), version, "hooked", adapter.id().equals("nocheatplus")
                    ? "Public IStats + ILast observer attached; always returns false. Earlier cancelling hooks can suppress observations."
                    : adapter.id().equals("spartan")
                    ? "Public violation listener attached; Spartan enable_developer_api must be true. Raw messages are never read."
                    : adapter.id().equals("negativity")
                    ? "Legacy 1.x public alert event attached; premium API compatibility is not claimed. Confidence is not a violation level."
                    : adapter.id().equals("grim")
                        ? "Official typed FlagEvent channel attached at MONITOR; cancelled flags and verbose text are ignored."
                        : "Public violation event attached at MONITOR; cancelled events and raw messages are ignored.");
            } catch (ReflectiveOperationException | LinkageError exception) {
                // Changed names, types, or getters must never enable an inaccurate adapter.
                state(adapter.id(), version, "incompatible", "Installed API does not match the verified event/getter contract; no alerts are captured.");
                // Warnings are throttled by warn(), so repeated refreshes of an incompatible
                // plugin log at most once a minute.
                warn();
            } catch (RuntimeException exception) {
                // A partially wired or malformed optional third-party plugin must not disable RalriTix.
                state(adapter.id(), version, "error", "The adapter is not ready or could not attach; it will be checked again on the next status refresh.");
                warn();
            }
        }
    }

    /**
     * Loads the first listed event class that resolves, without initializing it, and wraps it in a
     * BukkitViolationContract. It then registers a private listener at MONITOR with
     * ignoreCancelled set to true. The returned closer clears the active flag and unregisters that
     * listener, so a late callback returns early. If no listed name resolves, it throws
     * ClassNotFoundException, which refresh reports as incompatible.
     */
    private AutoCloseable hookBukkit(Adapter adapter, Plugin plugin, String version) throws ReflectiveOperationException {
        Class<?> event = null;
        for (String name : adapter.events()) {
            try {
                // Verify the exact advertised event type before its first callback.
                event = Class.forName(name, false, plugin.getClass().getClassLoader());
                break;
            } catch (ClassNotFoundException ignored) {
                // Try the next known event namespace.
            }
        }
        if (event == null) throw new ClassNotFoundException("No supported public event namespace.");
        final var contract = new BukkitViolationContract(event, adapter.id());
        // A fresh empty listener gives this hook its own handle, so unregisterAll in the closer
        // removes only this registration.
        final var listener = new Listener() {};
        final var active = new AtomicBoolean(true);
        owner.getServer().getPluginManager().registerEvent(contract.eventType, listener, EventPriority.MONITOR,
            (ignored, observed) -> {
                // The isInstance guard keeps the reflective getters from being invoked on an event
                // of another type.
                if (!active.get() || closed || !contract.eventType.isInstance(observed)) return;
                try {
                    if (!contract.shouldCapture(observed)) return;
                    Player player = (Player) contract.player.invoke(observed);
                    String check = contract.checkName(observed);
                    // Without a violations getter the level is null. Otherwise the returned Number
                    // is widened to double.
                    Double violations = contract.violations == null ? null
                        : ((Number) contract.violations.invoke(observed)).doubleValue();
                    capture(adapter.id(), version, player.getUniqueId(), player.getName(), check, violations);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                    // Disable only this malformed adapter until the next refresh.
                    active.set(false);
                    // The status becomes error, but the registration stays until the next refresh
                    // or close. Because active is false, later events are ignored.
                    failed(adapter.id(), version);
                }
            }, owner, true);
        return () -> {
            active.set(false);
            HandlerList.unregisterAll(listener);
        };
    }

    /**
     * Checks for room before building the alert, so a full or closed queue counts a drop without
     * allocating one. offer repeats the capacity check, so if the queue fills between the two
     * calls the alert is still counted as dropped.
     */
    private void capture(String id, String version, UUID uuid, String username, String check, Double violations) {
        if (closed) return;
        final var now = System.currentTimeMillis();
        if (!queue.hasRoom(now)) {
            queue.drop(); // Bounds memory while this instance cannot retain more alerts.
            return;
        }
        try {
            queue.offer(new AntiCheatQueue.Alert(UUID.randomUUID(), id, version, uuid, username, check,
                violations, Instant.ofEpochMilli(now)), now);
        } catch (IllegalArgumentException malformed) {
            queue.drop();
        }
    }

    private void failed(String id, String version) {
        state(id, version, "error", "A public API getter failed; the adapter was paused until its next status refresh.");
        warn();
    }
    /**
     * AdapterStatus validates its arguments, so a detail over 160 characters or an unknown status
     * throws from here.
     */
    private void state(String id, String version, String status, String detail) {
        states.put(id, new AntiCheatQueue.AdapterStatus(id, version, status, detail));
    }
    private static String version(Plugin plugin) {
        // Control characters are removed, then surrounding whitespace is stripped. For example, "
        // 2.1\n " becomes "2.1". The cut to 80 characters matches the version limit in
        // AdapterStatus and Alert. An empty result becomes "unknown".
        final var value = plugin.getDescription().getVersion().replaceAll("[\\p{Cntrl}]", "").strip();
        return value.isEmpty() ? "unknown" : value.substring(0, Math.min(80, value.length()));
    }
    /**
     * Shared by all adapters. At most one line is logged per 60 000 ms, and calls inside that
     * window are silent.
     */
    private synchronized void warn() {
        final var now = System.currentTimeMillis();
        if (now - lastWarning < 60_000L) return;
        lastWarning = now;
        owner.getLogger().warning("RalriTix could not attach or read an optional anti-cheat API. "
            + "Check adapter health in the staff dashboard. No identities, alert contents, or credentials have been logged.");
    }

    /**
     * Both map entries are removed before closing, so a closer that throws still leaves the
     * adapter detached in the bookkeeping. Close failures are swallowed.
     */
    private void unhook(String id) {
        final var hook = hooks.remove(id);
        hookedPlugins.remove(id);
        if (hook != null) try { hook.close(); } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Any plugin enabling triggers a full rescan, which covers a catalog plugin that enables after
     * this one.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void enabled(PluginEnableEvent event) { refresh(); }
    @EventHandler(priority = EventPriority.MONITOR) public void disabled(PluginDisableEvent event) {
        // Disabling RalriTix itself closes every hook.
        if (event.getPlugin() == owner) { close(); return; }
        // Only catalog matches are detached and marked disabled. No rescan happens here; the next
        // enable event or refresh re-decides them.
        for (Adapter adapter : CATALOG) {
            if (adapter.names().stream().anyMatch(name -> name.equalsIgnoreCase(event.getPlugin().getName()))) {
                unhook(adapter.id());
                state(adapter.id(), version(event.getPlugin()), "disabled", "The installed anti-cheat plugin was disabled; its adapter is detached.");
            }
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // Iterates over a copy of the keys because unhook removes entries from hooks.
        for (String id : List.copyOf(hooks.keySet())) unhook(id);
        // After this, plugin enable and disable events no longer reach this instance.
        HandlerList.unregisterAll(this);
    }
}
