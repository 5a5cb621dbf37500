// Stand-in for a Paper server, which no registry serves: loads the plug-in jars named on its command line and the
// stand-in anti-cheats that server.properties names, enables them, ticks 20 times a second and runs console lines
// (see README) on its main thread. The host's behaviour itself lives in the Paper API stand-in (stubs/paper-api).
package dev.ralritix.standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.ban.BanListType;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class StandInServer {
    public final Server server;
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    /** Reads server.properties in the folder; anti-cheats=Name:version,... installs those stand-in anti-cheats. */
    public StandInServer(Path directory) throws IOException {
        server = new Server(directory);
        for (var entry : server.getProperty("anti-cheats", "").split(",")) {
            var named = entry.strip().split(":", 2);
            if (named[0].isEmpty()) continue;
            server.getPluginManager().addPlugin(new AntiCheatStandIn(),
                    new PluginDescriptionFile(named[0], named.length > 1 ? named[1] : ""), Map.of());
        }
    }

    /** Loads the jars, then enables every plug-in, the anti-cheats first. */
    public void start(List<File> jars) throws IOException, ReflectiveOperationException {
        for (var jar : jars) server.getPluginManager().loadPlugin(jar);
        for (var plugin : server.getPluginManager().getPlugins()) server.getPluginManager().enablePlugin(plugin);
        server.print("Done. Type console lines (see README); stop ends the server.");
    }

    /** Runs one console line; call it on the main thread. */
    public void run(String line) {
        var words = line.strip().split("\\s+");
        var tail = line.stripLeading().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> server.join(words[1]);
                case "quit" -> server.quit(player(words[1]));
                case "as" -> server.dispatchCommand(player(words[1]), tail[2].strip().replaceFirst("^/", ""));
                case "tab" -> server.print("Suggestions: " + server.tabComplete(player(words[1]), tail[2].replaceFirst("^/", "")));
                case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
                case "ban" -> ban(words);
                case "pardon" -> server.getBanList(BanListType.PROFILE).pardon(new PlayerProfile(Server.playerId(words[1]), words[1]));
                case "enable" -> server.getPluginManager().enablePlugin(plugin(words[1]));
                case "disable" -> server.getPluginManager().disablePlugin(plugin(words[1]));
                case "flag" -> ((AntiCheatStandIn) plugin(words[1])).flag(player(words[2]), words[3],
                        Double.parseDouble(words[4]), words.length > 5 ? words[5] : "");
                case "stop" -> {
                    server.stop();
                    running = false;
                }
                default -> {
                    if (!words[0].startsWith("/")) throw new IllegalArgumentException("unknown console line");
                    server.dispatchCommand(server.getConsoleSender(), line.strip().substring(1));
                }
            }
        } catch (RuntimeException failure) {
            server.print("Could not run '" + line.strip() + "': " + failure.getMessage());
        }
    }

    /** ban <player> [for <seconds>] [reason...]; negative seconds give a ban that has already expired. */
    private void ban(String[] words) {
        var timed = words.length > 3 && words[2].equals("for");
        var expires = timed ? new Date(System.currentTimeMillis() + Long.parseLong(words[3]) * 1000) : null;
        var reason = String.join(" ", Arrays.copyOfRange(words, timed ? 4 : 2, words.length));
        server.getBanList(BanListType.PROFILE).addBan(new PlayerProfile(Server.playerId(words[1]), words[1]),
                reason.isEmpty() ? null : reason, expires, "Console");
        server.print("Banned " + words[1] + (expires == null ? "" : " until " + expires.toInstant()));
    }

    private Player player(String name) {
        var player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Plugin plugin(String name) {
        var plugin = server.getPluginManager().getPlugin(name);
        if (plugin == null) throw new IllegalArgumentException("no plug-in named " + name);
        return plugin;
    }

    /** Arguments: the plug-in jars. Runs in the current folder until stop or the end of standard input. */
    public static void main(String[] args) throws Exception {
        var host = new StandInServer(Path.of(""));
        host.start(Arrays.stream(args).map(File::new).toList());
        var reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) host.console.add(line);
            } catch (IOException ignored) {
                // The end of the console stops the server below.
            }
            host.console.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        var next = System.nanoTime();
        while (host.running) {
            host.server.tick();
            for (String line; host.running && (line = host.console.poll()) != null; ) host.run(line);
            next += 50_000_000L;
            var wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }
}
