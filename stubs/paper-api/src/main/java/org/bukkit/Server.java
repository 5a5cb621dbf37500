// Stand-in for the Paper API: the server a plug-in runs on. Its settings come from server.properties in its folder; the
// stand-in server's main (stubs/server) ticks it 20 times a second and feeds it console lines.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Path directory;
    private final Properties properties = new Properties();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler((plugin, failure) ->
            print("[" + plugin.getName() + "] WARNING: A task raised an exception: " + failure));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final BanList<PlayerProfile> profileBans = new BanList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final long[] tickTimes = new long[20];
    private long ticks;
    private volatile Consumer<String> output = System.out::println;

    public Server(Path directory) throws IOException {
        this.directory = directory;
        var file = directory.resolve("server.properties");
        if (Files.exists(file)) {
            try (var reader = Files.newBufferedReader(file)) { properties.load(reader); }
        }
    }

    public String getProperty(String key, String fallback) { return properties.getProperty(key, fallback).strip(); }
    public Path getDirectory() { return directory; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean getOnlineMode() { return Boolean.parseBoolean(getProperty("online-mode", "true")); }
    public int getMaxPlayers() { return Integer.parseInt(getProperty("max-players", "20")); }
    public String getMinecraftVersion() { return "1.21.4-standin"; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    public Player getPlayer(UUID id) { return players.get(id); }
    public BanList<PlayerProfile> getBanList(BanListType type) { return profileBans; }

    public Player getPlayerExact(String name) {
        return players.values().stream().filter(player -> player.getName().equals(name)).findFirst().orElse(null);
    }

    /** The ticks per second over the last 20 ticks, at most 20. */
    public synchronized double[] getTPS() {
        if (ticks < 2) return new double[] {20};
        var counted = Math.min(ticks, tickTimes.length);
        var oldest = tickTimes[(int) ((ticks - counted) % tickTimes.length)];
        var newest = tickTimes[(int) ((ticks - 1) % tickTimes.length)];
        return new double[] {Math.min(20, (counted - 1) * 1e9 / Math.max(1, newest - oldest))};
    }

    /** One tick of the main thread: runs the scheduler's due tasks. */
    public void tick() {
        synchronized (this) { tickTimes[(int) (ticks++ % tickTimes.length)] = System.nanoTime(); }
        scheduler.tick();
    }

    /** A player joins; the UUID comes from the name, as for an offline-mode player. */
    public Player join(String name) {
        var player = new Player(this, playerId(name), name);
        players.put(player.getUniqueId(), player);
        print(name + " joined the game");
        return player;
    }

    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void quit(Player player) {
        player.setOnline(false);
        players.remove(player.getUniqueId());
        print(player.getName() + " left the game");
    }

    /** Runs a command line (without its slash) for the sender, as the command's plug-in declares it. */
    public void dispatchCommand(CommandSender sender, String line) {
        var words = line.strip().split("\\s+");
        var command = command(words[0]);
        if (command == null) sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for a partly typed command line (without its slash); a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender sender, String line) {
        var words = line.stripLeading().split(" ", -1);
        var command = command(words[0]);
        return command == null || words.length < 2 ? List.of()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin instanceof JavaPlugin java && java.getCommand(label) != null) return java.getCommand(label);
        }
        return null;
    }

    /** Disables every plug-in, the last enabled first. */
    public void stop() {
        var plugins = pluginManager.getPlugins();
        for (int index = plugins.length - 1; index >= 0; index--) pluginManager.disablePlugin(plugins[index]);
        print("Server stopped");
    }

    public void setOutput(Consumer<String> output) { this.output = output; }
    public void print(String line) { output.accept(line); }
}
