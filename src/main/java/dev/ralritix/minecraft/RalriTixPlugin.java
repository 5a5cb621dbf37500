/*
 * Runs a connector between this server and a dashboard bridge. onEnable builds settings from
 * config.yml, wires the link command, and schedules three repeating main-thread tasks: heartbeat,
 * optional profile ban sync, and anti-cheat flush. Each task has its own AtomicBoolean so only one
 * request of that kind is in flight, and the bridge completion callback clears it. The link
 * command limits each player with a cooldown map and an in-flight set, then returns the reply to
 * the main thread before messaging. onDisable sets disabling first, so late callbacks stop warning
 * or messaging, and then cancels tasks and closes hooks, queue and bridge.
 */
package dev.ralritix.minecraft;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.ban.BanListType;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.BanEntry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RalriTixPlugin extends JavaPlugin {
    /**
     * Time in milliseconds of each player's last link attempt; heartbeat prunes entries older than
     * 120 seconds.
     */
    private final Map<UUID, Long> attempts = new HashMap<>();
    /**
     * Players with a link request in flight; they are added in handleCommand and removed in the
     * main-thread response task.
     */
    private final Set<UUID> pendingLinks = new HashSet<>();
    private final AtomicBoolean heartbeatPending = new AtomicBoolean();
    private final AtomicBoolean bansPending = new AtomicBoolean();
    private final AtomicBoolean antiCheatPending = new AtomicBoolean();
    private BridgeClient bridge;
    private BukkitTask heartbeatTask;
    private BukkitTask bansTask;
    private BukkitTask antiCheatTask;
    private AntiCheatQueue antiCheatQueue;
    private AntiCheatHooks antiCheatHooks;
    /**
     * Touched only by flushAntiCheat on the scheduler thread, unlike the volatile fields, which
     * completion callbacks also read or write.
     */
    private long lastAdapterRefresh;
    private long lastAdapterReport;
    private volatile long lastAntiCheatWarning;
    /**
     * Last built ban snapshot that has not been acknowledged yet; it is resent on retries until it
     * is acknowledged or older than 20 minutes.
     */
    private volatile BanSnapshot pendingBanSnapshot;
    private volatile boolean disabling;
    private volatile long lastHeartbeatWarning, lastBanWarning;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        final BridgeSettings settings;
        try {
            // A malformed dashboard-url makes URI.create throw IllegalArgumentException, which is
            // caught below together with any IllegalArgumentException from the settings
            // constructor.
            settings = new BridgeSettings(
                    URI.create(getConfig().getString("dashboard-url", "").strip()),
                    getConfig().getString("guild-id", "").strip(),
                    getConfig().getString("connector-key", "").strip(),
                    getConfig().getString("server-name", "Minecraft server"),
                    getConfig().getInt("heartbeat-seconds", 30));
        } catch (IllegalArgumentException error) {
            getLogger().severe("RalriTix is not configured. Check dashboard-url, guild-id, connector-key, server-name, and heartbeat-seconds in config.yml.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        final var command = getCommand("ralritix");
        if (command == null) {
            getLogger().severe("The plugin command definition is missing. Reinstall the official plugin JAR.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Reset because a previous onDisable left it true.
        disabling = false;
        bridge = new BridgeClient(settings);
        command.setExecutor(this::handleCommand);
        // Suggests "link" only for the first argument, from a permitted player, when the typed
        // prefix matches; for example "LI" lowercases to "li", a prefix of "link".
        command.setTabCompleter((sender, ignored, alias, args) -> args.length == 1 && sender instanceof Player
                && sender.hasPermission("ralritix.link")
                && "link".startsWith(args[0].toLowerCase(Locale.ROOT))
                ? List.of("link") : List.of());
        // Delays and periods are in ticks: the first heartbeat runs after 20 ticks, then every
        // heartbeatSeconds × 20 ticks, so 30 seconds gives 600; the 20L keeps the product a long.
        heartbeatTask = getServer().getScheduler().runTaskTimer(
                this, this::heartbeat, 20L, settings.heartbeatSeconds() * 20L);
        if (getConfig().getBoolean("ban-tracking", true)) {
            bansTask = getServer().getScheduler().runTaskTimer(
                    this, this::syncBans, 40L, settings.heartbeatSeconds() * 20L);
        }
        antiCheatQueue = new AntiCheatQueue();
        antiCheatHooks = new AntiCheatHooks(this, antiCheatQueue, getConfig().getBoolean("anti-cheat-tracking", true));
        // The first flush runs after 60 ticks, then every 200 ticks, which is 10 seconds at 20
        // ticks per second.
        antiCheatTask = getServer().getScheduler().runTaskTimer(this, this::flushAntiCheat, 60L, 200L);
        if (!getServer().getOnlineMode()) getLogger().warning("Offline-mode detected: status reporting is available, but account linking is disabled to prevent impersonation. Proxy/Floodgate linking is not supported.");
        getLogger().info("RalriTix connector enabled. Status and optional vanilla profile ban tracking are outbound only; no remote commands or punishments are accepted.");
    }

    private void heartbeat() {
        // Skipped while the previous heartbeat is unanswered; the callback clears the flag
        // whatever the outcome.
        if (disabling || !heartbeatPending.compareAndSet(false, true)) return;
        var now = System.currentTimeMillis();
        attempts.entrySet().removeIf(entry -> now - entry.getValue() > 120_000);
        var version = getServer().getMinecraftVersion();
        var current = getServer().getOnlinePlayers().size();
        var total = getServer().getMaxPlayers();
        var serverTps = getServer().getTPS();
        // The first TPS value is sent, or null when the server reports an empty array.
        Double tps = serverTps.length > 0 ? serverTps[0] : null;
        var onlineMode = getServer().getOnlineMode();
        bridge.heartbeat(version, current, total, tps, onlineMode).whenComplete((reply, failure) -> {
                        heartbeatPending.set(false);
                        if (failure != null || reply == null || !reply.success()) {
                            var warningTime = System.currentTimeMillis();
                            // Warnings are throttled to one per 60 seconds: failures at 0, 30 and
                            // 61 seconds log at 0 and 61 only.
                            if (disabling || warningTime - lastHeartbeatWarning < 60_000) return;
                            lastHeartbeatWarning = warningTime;
                            getLogger().warning("RalriTix heartbeat failed. Check dashboard availability and connector configuration. No player data or credentials have been logged.");
                        }
                    });
    }

    private void syncBans() {
        if (disabling || !bansPending.compareAndSet(false, true)) return;
        var now = Instant.now();
        try {
            var snapshot = pendingBanSnapshot;
            // The list is rebuilt only when nothing is pending or the pending snapshot is over
            // 1,200 seconds old; otherwise the same unacknowledged snapshot is resent.
            if (snapshot == null || snapshot.observedAt().isBefore(now.minusSeconds(1_200))) {
                Set<BanEntry<? super PlayerProfile>> bans =
                        getServer().getBanList(BanListType.PROFILE).getEntries();
                // More than 10,000 entries aborts this run; the catch below clears the flag and
                // warns, and any previous snapshot is kept.
                if (bans.size() > 10_000) throw new IllegalArgumentException("Complete list exceeds safe limits.");
                var entries = new ArrayList<BanSnapshot.Entry>();
                for (var entry : bans) {
                    // A single entry without a player profile UUID aborts the whole snapshot
                    // rather than sending a partial list.
                    if (!(entry.getBanTarget() instanceof PlayerProfile profile) || profile.getId() == null) {
                        throw new IllegalArgumentException("Incomplete player profile.");
                    }
                    var expiresAt = entry.getExpiration() == null ? null : entry.getExpiration().toInstant();
                    // Entries whose expiration is at or before now are skipped; a null expiration
                    // is kept as a ban with no end time.
                    if (expiresAt != null && !expiresAt.isAfter(now)) continue;
                    entries.add(new BanSnapshot.Entry(profile.getId(), profile.getName(),
                            entry.getReason(), entry.getSource(),
                            entry.getCreated().toInstant(), expiresAt));
                }
                snapshot = new BanSnapshot(entries, now);
                // Stored before sending, so a failed send is retried with this same snapshot.
                pendingBanSnapshot = snapshot;
            }
            var submitted = snapshot;
            bridge.bans(submitted).whenComplete((reply, failure) -> {
                if (failure == null && reply != null && reply.success()) {
                    // Compared by reference, so only the snapshot this request sent is cleared; if
                    // onDisable already set it to null, nothing changes.
                    if (pendingBanSnapshot == submitted) pendingBanSnapshot = null;
                } else if (!disabling) warnBans();
                bansPending.set(false);
            });
        } catch (RuntimeException error) {
            // Nothing was sent, so no callback will clear the flag; it is cleared here.
            bansPending.set(false);
            warnBans();
        }
    }

    private void warnBans() {
        var now = System.currentTimeMillis();
        // Shares the 60-second throttle pattern of the heartbeat warning, for both callback and
        // synchronous failures.
        if (now - lastBanWarning < 60_000) return;
        lastBanWarning = now;
        getLogger().warning("RalriTix vanilla profile ban sync did not complete. "
                + "Check dashboard connectivity, connector setup, clock synchronization, and supported list limits. "
                + "Previous data was retained; no identities, reasons, or credentials have been logged.");
    }

    private void flushAntiCheat() {
        // Returns while a batch is in flight; the flag is checked again by compareAndSet below
        // before a batch is built.
        if (disabling || antiCheatPending.get()) return;
        var now = System.currentTimeMillis();
        // Hook adapters are refreshed at most once every 30 seconds, not on every 10-second flush.
        if (now - lastAdapterRefresh >= 30_000) {
            antiCheatHooks.refresh();
            lastAdapterRefresh = now;
        }
        // With an empty queue a batch is still sent once 30 seconds have passed since the last
        // report, so adapter statuses keep flowing without events.
        if (antiCheatQueue.size(now) == 0 && now - lastAdapterReport < 30_000) return;
        if (!antiCheatPending.compareAndSet(false, true)) return;
        var batch = antiCheatQueue.batch(antiCheatHooks.statuses(), Instant.now());
        lastAdapterReport = now;
        bridge.antiCheat(batch).whenComplete((reply, failure) -> {
            // The batch is acknowledged to the queue only for a successful reply; on failure it is
            // not acknowledged.
            if (failure == null && reply != null && reply.success()) antiCheatQueue.acknowledge(batch);
            else if (!disabling) {
                var warningTime = System.currentTimeMillis();
                if (warningTime - lastAntiCheatWarning >= 60_000) {
                    lastAntiCheatWarning = warningTime;
                    getLogger().warning("RalriTix anti-cheat batch was not acknowledged. Bounded queued evidence will be retried; "
                            + "check dashboard connectivity and adapter health. No player data or credentials have been logged.");
                }
            }
            antiCheatPending.set(false);
        });
    }

    private boolean handleCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("Use /ralritix link <code> while connected as a Minecraft player.", NamedTextColor.YELLOW));
            return true;
        }
        if (!player.hasPermission("ralritix.link")) {
            player.sendMessage(Component.text("You do not have permission to link your account.", NamedTextColor.RED));
            return true;
        }
        // Exactly two arguments are required: "link" in any letter case, then the code.
        if (args.length != 2 || !"link".equalsIgnoreCase(args[0])) {
            player.sendMessage(Component.text("First use /minecraft link in Discord, then /ralritix link <code> here. Never share your code.", NamedTextColor.YELLOW));
            return true;
        }
        if (disabling || !getServer().getOnlineMode()) {
            player.sendMessage(Component.text("Account linking requires an online-mode server with a configured RalriTix connector.", NamedTextColor.RED));
            return true;
        }
        var submitted = args[1].toUpperCase(Locale.ROOT);
        if (!submitted.matches("[A-HJ-NP-Z2-9]{10}")) {
            player.sendMessage(Component.text("Enter the 10-character code from /minecraft link in Discord.", NamedTextColor.YELLOW));
            return true;
        }
        var playerId = player.getUniqueId();
        var now = System.currentTimeMillis();
        var lastAttempt = attempts.getOrDefault(playerId, 0L);
        // A player is refused while a request is in flight or within 10 seconds of the last
        // attempt; the attempt time is recorded before sending, so failed attempts also start the
        // cooldown.
        if (pendingLinks.contains(playerId) || now - lastAttempt < 10_000) {
            player.sendMessage(Component.text("Please wait a few seconds before trying again.", NamedTextColor.YELLOW));
            return true;
        }

        attempts.put(playerId, now);
        pendingLinks.add(playerId);
        var username = player.getName();
        player.sendMessage(Component.text("Checking your link code…", NamedTextColor.AQUA));
        bridge.link(submitted, playerId, username).whenComplete((reply, failure) -> {
            // After disable, the reply is dropped; onDisable has already cleared pendingLinks.
            if (disabling) return;
            try {
                // The reply is handled through runTask, so pendingLinks and player messages are
                // handled on the server's main thread.
                getServer().getScheduler().runTask(this, () -> {
                    pendingLinks.remove(playerId);
                    // The player is looked up again because they may have left while the request
                    // was pending.
                    var current = getServer().getPlayer(playerId);
                    if (current == null || !current.isOnline()) return;
                    // The bridge's message is shown for any reply, including unsuccessful ones;
                    // green is used only when the reply reports success.
                    var message = failure == null && reply != null
                            ? reply.message()
                            : "The connector is unavailable. Check /minecraft status for connection health and "
                              + "/minecraft link to see whether your account was linked.";
                    current.sendMessage(Component.text(message, failure == null && reply != null && reply.success()
                            ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                });
            } catch (IllegalPluginAccessException ignored) {
                // The plugin was disabled before the response arrived.
            }
        });
        return true;
    }

    @Override
    public void onDisable() {
        // Set first, so tasks and completion callbacks that run during shutdown stop warning and
        // messaging players.
        disabling = true;
        if (heartbeatTask != null) heartbeatTask.cancel();
        if (bansTask != null) bansTask.cancel();
        if (antiCheatTask != null) antiCheatTask.cancel();
        if (antiCheatHooks != null) antiCheatHooks.close();
        if (antiCheatQueue != null) antiCheatQueue.close();
        // Also cancels one-off tasks, such as queued link responses, that the three task handles
        // do not cover.
        getServer().getScheduler().cancelTasks(this);
        // The bridge is closed only after every task that could send through it has been
        // cancelled.
        if (bridge != null) bridge.close();
        pendingLinks.clear();
        attempts.clear();
        pendingBanSnapshot = null;
    }
}
