/*
 * Runs BridgeClient against DashboardStub over loopback. It checks that refused requests keep
 * their HTTP status and message, that a ban snapshot is sent in parts but replaced once, and that
 * replies whose fields disagree with the request count as failures. Each test gets a fresh stub
 * whose printed lines collect in printed. The last test instead starts its own HttpServer, which
 * answers every path with whatever JSON reply holds at that moment.
 */
package dev.ralritix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dev.ralritix.standin.DashboardStub;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.IntStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BridgeClientTest {
    static final String DISCORD = "987654321098765432";
    final List<String> printed = new CopyOnWriteArrayList<>();
    DashboardStub stub;

    @BeforeEach
    void startStub() throws Exception {
        // Built with port 0; the port actually in use is read back through stub.port().
        stub = new DashboardStub(0, RulesTest.GUILD, RulesTest.KEY);
        stub.setOutput(printed::add);
    }

    @AfterEach
    void stopStub() {
        stub.stop();
    }

    static BridgeClient client(int port, String key) {
        // A heartbeat interval of 30 is the lowest that the settings accept.
        return new BridgeClient(RulesTest.settings("http://127.0.0.1:" + port, RulesTest.GUILD, key, 30));
    }

    @Test
    void refusedRequestsGiveTheirMessages() throws Exception {
        // The wrong key has the same 43-character length as KEY, so it passes the settings format
        // check and only the stub refuses it, with 401.
        try (var wrongKey = client(stub.port(), "x".repeat(43)); var bridge = client(stub.port(), RulesTest.KEY)) {
            var refused = wrongKey.heartbeat("1.21", 0, 20, 20.0, true).get();
            assertEquals(401, refused.status());
            assertTrue(refused.message().contains("not authorized"));
            var code = stub.issueCode(DISCORD);
            var id = UUID.randomUUID();
            assertTrue(bridge.link(code, id, "Steve").get().success());
            // Sending again a code that has already linked gives 404, not success.
            var used = bridge.link(code, id, "Steve").get();
            assertEquals(404, used.status());
            assertTrue(used.message().contains("invalid, expired, or already used"));
        }
    }

    @Test
    void snapshotIsCompleteAtItsLastPart() throws Exception {
        // 150 entries go out as two parts of 100 and 50, so two snapshot posts succeed while the
        // list is replaced only once.
        var entries = IntStream.range(0, 150).mapToObj(ignored -> RulesTest.ban(UUID.randomUUID())).toList();
        try (var bridge = client(stub.port(), RulesTest.KEY)) {
            assertTrue(bridge.bans(new BanSnapshot(entries, Instant.now())).get().success());
        }
        assertEquals(2, printed.stream().filter(line -> line.endsWith("bans/snapshot -> 200")).count());
        assertEquals(List.of("Ban list replaced: 150 entries"), printed.stream().filter(line -> line.startsWith("Ban list")).toList());
    }

    @Test
    void repliesThatDoNotAddUpAreUnavailable() throws Exception {
        // The stub answers honestly, so a test-local responder gives the malformed replies.
        var reply = new AtomicReference<String>();
        var responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        responder.createContext("/", exchange -> {
            var bytes = reply.get().getBytes(StandardCharsets.UTF_8);
            // Declaring the exact length sends the reply with a fixed Content-Length.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        responder.start();
        try (var bridge = client(responder.getAddress().getPort(), RulesTest.KEY)) {
            // The reply names a UUID other than the one being linked, and the test expects that to
            // yield status 0 rather than success.
            reply.set("{\"linked\":{\"discordId\":\"" + DISCORD + "\",\"uuid\":\"" + UUID.randomUUID()
                    + "\",\"username\":\"Steve\",\"linkedAt\":\"2026-01-01T00:00:00Z\"}}");
            assertEquals(0, bridge.link("ABCDEFGHJK", UUID.randomUUID(), "Steve").get().status());

            var queue = new AntiCheatQueue();
            queue.offer(RulesTest.alert(System.currentTimeMillis()), System.currentTimeMillis());
            // inserted plus duplicates comes to 2 while received is 1, so the batch must not count
            // as a success.
            reply.set("{\"accepted\":true,\"received\":1,\"inserted\":1,\"duplicates\":1}");
            assertFalse(bridge.antiCheat(queue.batch(RulesTest.STATUSES, Instant.now())).get().success());

            var snapshot = new BanSnapshot(List.of(), Instant.now());
            // An empty snapshot is a single part: complete false for that part is a failure, and
            // the same id with complete true succeeds.
            reply.set("{\"accepted\":true,\"complete\":false,\"snapshotId\":\"" + snapshot.id() + "\"}");
            assertFalse(bridge.bans(snapshot).get().success());
            reply.set("{\"accepted\":true,\"complete\":true,\"snapshotId\":\"" + snapshot.id() + "\"}");
            assertTrue(bridge.bans(snapshot).get().success());
        } finally {
            // Stopping in finally releases the responder's port even when an assertion fails.
            responder.stop(0);
        }
    }
}
