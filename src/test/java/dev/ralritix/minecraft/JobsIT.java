/*
 * Integration tests that start StandInServer in a temporary folder with the plug-in jar named by
 * the plugin.jar system property, talking to DashboardStub on loopback. start writes
 * server.properties, and optionally config.yml, before building the server, and it replaces any
 * running host, so one test can restart with new settings. Server and dashboard lines collect in
 * console and dashboard. until and tick drive the server's scheduler by hand, and each test
 * asserts on the collected lines.
 */
package dev.ralritix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import dev.ralritix.standin.DashboardStub;
import dev.ralritix.standin.StandInServer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs, with the plug-in jar loaded by the stand-in server and the dashboard stub on loopback. */
class JobsIT {
    /**
     * The adapter status line for the whole catalog: its seven %s slots are, in order, grim,
     * spartan, matrix, vulcan, nocheatplus, lightanticheat and negativity, and the other names are
     * fixed at not_installed.
     */
    static final String CATALOG = "grim=%s spartan=%s matrix=%s vulcan=%s nocheatplus=%s themis=not_installed lightanticheat=%s "
            + "negativity=%s intave=not_installed polar=not_installed karhu=not_installed aac=not_installed verus=not_installed";
    final List<String> console = new CopyOnWriteArrayList<>(), dashboard = new CopyOnWriteArrayList<>();
    @TempDir Path folder;
    DashboardStub stub;
    StandInServer host;

    @BeforeEach
    void startStub() throws Exception {
        stub = new DashboardStub(0, RulesTest.GUILD, RulesTest.KEY);
        stub.setOutput(dashboard::add);
    }

    @AfterEach
    void stopAll() {
        // host is null when a test never reached start.
        if (host != null) host.run("stop");
        stub.stop();
    }

    /** Starts the server with these server.properties and, unless null, a config.yml pointed at the stub plus these lines. */
    void start(String properties, String config) throws Exception {
        // The file is written before the server is built, because the Server constructor reads
        // server.properties.
        Files.writeString(folder.resolve("server.properties"), properties);
        // With null, no config.yml is written, so the plug-in starts unconfigured, which
        // startChecksTheConfiguration relies on.
        if (config != null) {
            Files.createDirectories(folder.resolve("plugins/RalriTix"));
            // The base keys point the plug-in at the stub with its guild and key; the extra lines
            // are appended after server-name.
            Files.writeString(folder.resolve("plugins/RalriTix/config.yml"), "dashboard-url: \"http://127.0.0.1:" + stub.port()
                    + "\"\nguild-id: \"" + RulesTest.GUILD + "\"\nconnector-key: \"" + RulesTest.KEY + "\"\nserver-name: Test server\n" + config);
        }
        if (host != null) host.run("stop");
        host = new StandInServer(folder);
        host.server.setOutput(console::add);
        host.start(List.of(new File(System.getProperty("plugin.jar"))));
    }

    /** Ticks the server until a printed line matches, the way its main thread would, only faster. */
    String until(List<String> lines, Predicate<String> wanted) throws InterruptedException {
        // Up to 3,000 ticks with a 5 ms sleep each, so at least about 15 seconds of waiting before
        // the test fails.
        for (int tick = 0; tick < 3_000; tick++) {
            // Taking the last matching line means a predicate that ignores its argument, such as a
            // count check, still yields a line.
            var found = lines.stream().filter(wanted).reduce((first, last) -> last);
            if (found.isPresent()) return found.get();
            host.server.tick();
            Thread.sleep(5);
        }
        // fail throws; its generic return type only satisfies the String result.
        return fail("Never printed; console " + console + ", dashboard " + dashboard);
    }

    void tick(int ticks) throws InterruptedException {
        for (int tick = 0; tick < ticks; tick++) {
            host.server.tick();
            Thread.sleep(2);
        }
    }

    boolean enabled() { return host.server.getPluginManager().getPlugin("RalriTix").isEnabled(); }

    @Test
    void startChecksTheConfiguration() throws Exception {
        // With no properties and no config, the plug-in must stay disabled, name the settings to
        // check and write a default config.yml with an empty connector key.
        start("", null);
        assertTrue(console.contains("[RalriTix] SEVERE: RalriTix is not configured. Check dashboard-url, guild-id, connector-key, "
                + "server-name, and heartbeat-seconds in config.yml."));
        assertFalse(enabled());
        assertTrue(Files.readString(folder.resolve("plugins/RalriTix/config.yml")).contains("connector-key: \"\""));

        // An empty extra config still gives the full base settings, so the plug-in enables;
        // offline mode only warns, and linking is then refused in chat.
        start("online-mode=false\n", "");
        assertTrue(enabled());
        assertTrue(console.stream().anyMatch(line -> line.startsWith("[RalriTix] WARNING: Offline-mode detected")));
        host.run("join Steve");
        host.run("as Steve /ralritix link ABCDEFGHJK");
        assertTrue(console.contains("[to Steve] (red) Account linking requires an online-mode server with a configured RalriTix connector."));
    }

    @Test
    void heartbeatReportsTheServer() throws Exception {
        // One joined player and max-players=7 must show as players 1/7.
        start("max-players=7\n", "");
        host.run("join Steve");
        until(dashboard, line -> line.equals("Heartbeat: Test server, version 1.21.4-standin, players 1/7, TPS 20.0, online mode true"));
    }

    @Test
    void refusedHeartbeatWarnsOncePerMinute() throws Exception {
        // The stub is restarted to expect a different 43-character key, so every heartbeat sent
        // with KEY gets 401.
        stub.stop();
        stub = new DashboardStub(0, RulesTest.GUILD, "y".repeat(43));
        stub.setOutput(dashboard::add);
        start("", "");
        until(dashboard, line -> line.endsWith("/heartbeat -> 401"));
        // 600 ticks are thirty seconds at 20 ticks a second; once a second refusal arrives, the
        // console must still hold a single warning.
        tick(600);
        until(dashboard, line -> dashboard.stream().filter(each -> each.endsWith("/heartbeat -> 401")).count() == 2);
        tick(20);
        assertEquals(1, console.stream().filter(line -> line.contains("RalriTix heartbeat failed")).count());
    }

    @Test
    void playerLinksWithAnIssuedCode() throws Exception {
        start("", "");
        host.run("join Steve");
        // A three-character code is answered in chat with the expected format.
        host.run("as Steve /ralritix link ABC");
        assertTrue(console.contains("[to Steve] (yellow) Enter the 10-character code from /minecraft link in Discord."));
        // The issued code is sent in lower case and must still link.
        host.run("as Steve /ralritix link " + stub.issueCode(BridgeClientTest.DISCORD).toLowerCase());
        until(console, line -> line.equals("[to Steve] (green) Your Minecraft account is now linked to Discord."));
        assertTrue(dashboard.stream().anyMatch(line -> line.startsWith("Linked Discord user " + BridgeClientTest.DISCORD + " to Steve (")));
    }

    @Test
    void commandBranches() throws Exception {
        start("", "");
        // Typed at the console, the command tells the sender to connect as a player.
        host.run("/ralritix link ABCDEFGHJK");
        assertTrue(console.contains("[to CONSOLE] (yellow) Use /ralritix link <code> while connected as a Minecraft player."));
        host.run("join Steve");
        host.run("join Alex");
        // Alex loses ralritix.link, so both the command and its tab completion are withheld.
        host.run("perm Alex ralritix.link false");
        host.run("as Alex /ralritix link ABCDEFGHJK");
        assertTrue(console.contains("[to Alex] (red) You do not have permission to link your account."));
        host.run("as Steve /ralritix");
        assertTrue(console.stream().anyMatch(line -> line.startsWith("[to Steve] (yellow) First use /minecraft link in Discord")));
        host.run("as Steve /ralritix link ABCDEFGHJK");
        // An unknown code is answered only after the dashboard replies, so the test waits for it
        // with until.
        until(console, line -> line.startsWith("[to Steve] (yellow) That code is invalid, expired, or already used."));
        // A second attempt straight away gets the wait message.
        host.run("as Steve /ralritix link ABCDEFGHJK");
        assertTrue(console.contains("[to Steve] (yellow) Please wait a few seconds before trying again."));
        host.run("tab Steve /ralritix li");
        host.run("tab Alex /ralritix li");
        assertEquals(List.of("Suggestions: [link]", "Suggestions: []"),
                console.stream().filter(line -> line.startsWith("Suggestions")).toList());
    }

    @Test
    void banListReachesTheDashboardWithoutExpiredBans() throws Exception {
        start("", "");
        // The negative duration gives a ban that has already expired; it must be left out, so the
        // replaced list counts 1 entry.
        host.run("ban Griefer for 3600 griefing at spawn");
        host.run("ban Old for -60 old ban");
        until(dashboard, line -> line.contains("\"Griefer\" reason \"griefing at spawn\" source \"Console\" expires \""));
        assertEquals(List.of("Ban list replaced: 1 entries"), dashboard.stream().filter(line -> line.startsWith("Ban list")).toList());
    }

    @Test
    void shutdownStopsEveryRequest() throws Exception {
        start("", "");
        host.run("join Steve");
        until(dashboard, line -> line.endsWith("/heartbeat -> 200"));
        host.run("as Steve /ralritix link " + stub.issueCode(BridgeClientTest.DISCORD));
        // The plug-in is disabled right after the link request; the 500 ms pause lets pending
        // output settle before dashboard lines are counted.
        host.run("disable RalriTix");
        Thread.sleep(500);
        var sent = dashboard.size();
        // No dashboard line may appear over 700 more ticks, and the player never hears the link
        // result.
        tick(700);
        assertEquals(sent, dashboard.size());
        assertEquals(List.of("[to Steve] (aqua) Checking your link code…"),
                console.stream().filter(line -> line.startsWith("[to Steve]")).toList());
    }

    @Test
    void alertsReachTheDashboardOnce() throws Exception {
        start("anti-cheats=GrimAC:2.3.70,NoCheatPlus:3.17.1,LightAntiCheat:1.0,Matrix:7.0,Negativity:1.9\n", "");
        host.run("join Steve");
        host.run("flag GrimAC Steve Reach 2.5");
        host.run("flag NoCheatPlus Steve FIGHT_REACH 4");
        host.run("flag Matrix Steve SPEED 3");
        // The cancelled LightAntiCheat flag and the nonalert Negativity flag must not reach the
        // dashboard; Negativity's Speed flag arrives with level null.
        host.run("flag LightAntiCheat Steve Timer 1 cancelled");
        host.run("flag Negativity Steve Fly 1 nonalert");
        host.run("flag Negativity Steve Speed 1");
        until(dashboard, line -> line.startsWith("Alert: negativity"));
        // The 450 extra ticks give any duplicate a chance to show before the exact list is
        // compared.
        tick(450);
        assertEquals(List.of("Alert: grim \"Steve\" Reach level 2.5", "Alert: nocheatplus \"Steve\" FIGHT_REACH level 4.0",
                        "Alert: matrix \"Steve\" SPEED level 3.0", "Alert: negativity \"Steve\" Speed level null"),
                dashboard.stream().filter(line -> line.startsWith("Alert")).toList());
        assertTrue(dashboard.stream().anyMatch(line -> line.startsWith("Adapters (dropped 0): grim=hooked")));
    }

    @Test
    void adapterHealthCoversTheCatalog() throws Exception {
        start("anti-cheats=GrimAC:2.3.70,NoCheatPlus:3.17.1,Vulcan:2.9.0,Negativity:2.7.1\n", "");
        host.run("join Steve");
        // Grim's slot stays %s to be filled later; Vulcan 2.9.0 and Negativity 2.7.1 must show as
        // unsupported and NoCheatPlus as hooked.
        var installed = CATALOG.formatted("%s", "not_installed", "not_installed", "unsupported", "hooked", "not_installed", "unsupported");
        until(dashboard, line -> line.endsWith(installed.formatted("hooked")));
        // With GrimAC disabled and a NoCheatPlus flag raised, a report must follow that shows grim
        // disabled.
        host.run("disable GrimAC");
        host.run("flag NoCheatPlus Steve FIGHT_REACH 1");
        until(dashboard, line -> line.endsWith(installed.formatted("disabled")));
        host.run("enable GrimAC");
        host.run("flag NoCheatPlus Steve FIGHT_REACH 2");
        until(dashboard, line -> line.startsWith("Alert: nocheatplus \"Steve\" FIGHT_REACH level 2.0"));
        // Once re-enabled, grim must be reported hooked a second time, counted over all dashboard
        // lines.
        until(dashboard, line -> dashboard.stream().filter(each -> each.endsWith(installed.formatted("hooked"))).count() == 2);

        // A restart with anti-cheat-tracking false reports the installed Grim and NoCheatPlus as
        // disabled and the rest as not_installed.
        start("anti-cheats=GrimAC:2.3.70,NoCheatPlus:3.17.1\n", "anti-cheat-tracking: false\n");
        until(dashboard, line -> line.endsWith(CATALOG.formatted("disabled", "not_installed", "not_installed", "not_installed",
                "disabled", "not_installed", "not_installed")));
    }

    /** A violation event whose check getter is no enum and which has no getCheckName. */
    public static class MismatchedEvent extends Event implements Cancellable {
        public Player getPlayer() { return null; }
        public String getHackType() { return "Speed"; }
        @Override public boolean isCancelled() { return false; }
        @Override public void setCancelled(boolean cancelled) { }
        public static HandlerList getHandlerList() { return new HandlerList(); }
    }

    @Test
    void mismatchedEventsAreRefused() {
        // Building a contract from a class that lacks the expected getters must throw
        // NoSuchMethodException, including from the bare Event class.
        assertThrows(NoSuchMethodException.class, () -> new BukkitViolationContract(MismatchedEvent.class, "spartan"));
        assertThrows(NoSuchMethodException.class, () -> new BukkitViolationContract(MismatchedEvent.class, "lightanticheat"));
        assertThrows(NoSuchMethodException.class, () -> new BukkitViolationContract(Event.class, "matrix"));
    }
}
