/*
 * Unit tests for rules that need no server: BridgeSettings validation and endpoint building,
 * BanSnapshot splitting and entry checks, and AntiCheatQueue expiry, capacity, batching and
 * closing. The static helpers and constants also serve BridgeClientTest and JobsIT as valid guild
 * ids, keys, settings, bans and alerts.
 */
package dev.ralritix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

class RulesTest {
    /**
     * An 18-digit guild id; the four-digit one below is refused.
     */
    static final String GUILD = "123456789012345678";
    /**
     * 43 characters; a key one character shorter is refused.
     */
    static final String KEY = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";

    static BridgeSettings settings(String url, String guild, String key, int seconds) {
        return new BridgeSettings(URI.create(url), guild, key, "Server", seconds);
    }

    @Test
    void settingsAcceptOnlySafeAddressesAndFormats() {
        // Accepted are https to a host name and plain http to a loopback IP literal, v4 or v6.
        // Refused below are plain http to any host name, even localhost, and also credentials, a
        // query, a fragment, an encoded slash and port 0.
        for (var url : List.of("https://dash.example", "http://127.0.0.1:8080", "http://[::1]:8080")) {
            settings(url, GUILD, KEY, 30);
        }
        for (var url : List.of("http://dash.example", "http://localhost:8080", "https://user:pw@dash.example",
                "https://dash.example/?a=1", "https://dash.example/#top", "https://dash.example/a%2Fb", "https://dash.example:0")) {
            assertThrows(IllegalArgumentException.class, () -> settings(url, GUILD, KEY, 30), url);
        }
        assertThrows(IllegalArgumentException.class, () -> settings("https://dash.example", "1234", KEY, 30));
        assertThrows(IllegalArgumentException.class, () -> settings("https://dash.example", GUILD, KEY.substring(1), 30));
        // The interval must lie within 30 to 60, so 29 and 61 fail.
        assertThrows(IllegalArgumentException.class, () -> settings("https://dash.example", GUILD, KEY, 29));
        assertThrows(IllegalArgumentException.class, () -> settings("https://dash.example", GUILD, KEY, 61));
        // The trailing slash of the base path is kept once: endpoint appends bridge/minecraft/,
        // then the guild, then the name.
        var normalised = settings("https://dash.example/panel/", GUILD, KEY, 60);
        assertEquals(URI.create("https://dash.example/panel/bridge/minecraft/" + GUILD + "/bans/snapshot"),
                normalised.endpoint("bans/snapshot"));
        // A name that climbs out of the guild's path is refused.
        assertThrows(IllegalArgumentException.class, () -> normalised.endpoint("../admin"));
    }

    static BanSnapshot.Entry ban(UUID id) {
        return new BanSnapshot.Entry(id, "Player_1", "reason", "Console", Instant.EPOCH, null);
    }

    @Test
    void snapshotSplitsInUuidOrderAndRefusesBadLists() {
        var ids = IntStream.range(0, 250).mapToObj(ignored -> UUID.randomUUID()).toList();
        // 250 entries give parts of 100, 100 and 50. Across the parts the UUIDs appear in sorted
        // string order, part is zero-based so the third part is 2, and each part carries
        // totalParts 3.
        var parts = new BanSnapshot(ids.stream().map(RulesTest::ban).toList(), Instant.now()).parts();
        assertEquals(List.of(100, 100, 50), parts.stream().map(part -> part.getAsJsonArray("entries").size()).toList());
        var sent = new ArrayList<String>();
        parts.forEach(part -> part.getAsJsonArray("entries").forEach(entry -> sent.add(entry.getAsJsonObject().get("uuid").getAsString())));
        assertEquals(ids.stream().map(UUID::toString).sorted().toList(), sent);
        assertEquals(2, parts.get(2).get("part").getAsInt());
        assertEquals(3, parts.get(0).get("totalParts").getAsInt());

        // An empty snapshot still yields one part, with an empty entries array.
        var empty = new BanSnapshot(List.of(), Instant.now()).parts();
        assertEquals(1, empty.size());
        assertTrue(empty.get(0).getAsJsonArray("entries").isEmpty());

        var twice = UUID.randomUUID();
        // A UUID listed twice, a name containing a space and an expiry before creation are each
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new BanSnapshot(List.of(ban(twice), ban(twice)), Instant.now()));
        assertThrows(IllegalArgumentException.class, () -> ban(new UUID(0, 0)));
        assertThrows(IllegalArgumentException.class, () -> new BanSnapshot.Entry(twice, "bad name", null, null, Instant.EPOCH, null));
        assertThrows(IllegalArgumentException.class,
                () -> new BanSnapshot.Entry(twice, null, null, null, Instant.EPOCH, Instant.EPOCH.minusSeconds(1)));
    }

    static AntiCheatQueue.Alert alert(long at) {
        return new AntiCheatQueue.Alert(UUID.randomUUID(), "grim", "2.3", UUID.randomUUID(), "Steve", "Reach", 1.0,
                Instant.ofEpochMilli(at));
    }

    static final List<AntiCheatQueue.AdapterStatus> STATUSES =
            List.of(new AntiCheatQueue.AdapterStatus("grim", "2.3", "hooked", "Attached."));

    @Test
    void queueDropsWhatItCannotHold() {
        var queue = new AntiCheatQueue();
        // now is ten TTLs, so now minus one TTL stays positive; an alert exactly one TTL old
        // already counts as expired and is dropped on offer.
        long now = 10 * AntiCheatQueue.TTL_MILLIS;
        queue.offer(alert(now - AntiCheatQueue.TTL_MILLIS), now);
        assertEquals(1, queue.dropped());
        // Filling to CAPACITY leaves no room, so the next offer is dropped and dropped reaches 2.
        for (int index = 0; index < AntiCheatQueue.CAPACITY; index++) queue.offer(alert(now), now);
        assertFalse(queue.hasRoom(now));
        queue.offer(alert(now), now);
        assertEquals(2, queue.dropped());
        // Asking for the size one TTL later expires every held alert, and each one is counted as
        // dropped.
        assertEquals(0, queue.size(now + AntiCheatQueue.TTL_MILLIS));
        assertEquals(2 + AntiCheatQueue.CAPACITY, queue.dropped());
    }

    @Test
    void queueBatchesAcknowledgesAndCloses() {
        var queue = new AntiCheatQueue();
        long now = System.currentTimeMillis();
        // 60 alerts give a first batch of 50 that stays under MAX_BYTES; batch removes nothing
        // until acknowledge, which leaves 10.
        for (int index = 0; index < 60; index++) queue.offer(alert(now), now);
        var batch = queue.batch(STATUSES, Instant.ofEpochMilli(now));
        assertEquals(50, batch.ids().size());
        assertEquals(50, batch.body().getAsJsonArray("alerts").size());
        assertTrue(batch.body().toString().length() < AntiCheatQueue.MAX_BYTES);
        assertEquals(60, queue.size(now));
        queue.acknowledge(batch);
        assertEquals(10, queue.size(now));
        assertEquals(10, queue.batch(STATUSES, Instant.ofEpochMilli(now)).ids().size());
        // close discards the 10 still held and counts them as dropped; later offers are dropped
        // too, and batch throws IllegalStateException.
        queue.close();
        assertEquals(10, queue.dropped());
        queue.offer(alert(now), now);
        assertEquals(11, queue.dropped());
        assertThrows(IllegalStateException.class, () -> queue.batch(STATUSES, Instant.ofEpochMilli(now)));
    }
}
