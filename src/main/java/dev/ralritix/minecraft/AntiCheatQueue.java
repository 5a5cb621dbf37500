/*
 * Buffers anti-cheat alerts in arrival order for upload, bounded by count (1000), age (24 h) and
 * request size. Producers call hasRoom and offer. An uploader calls batch to build a JSON body
 * with adapter statuses, the drop count and the oldest alerts, then passes that batch to
 * acknowledge once it is sent. Every alert that is refused, expires or is discarded on close
 * increments a saturating dropped counter. All public methods synchronize on the queue, and expiry
 * runs lazily at the start of offer, size, hasRoom and batch.
 */
package dev.ralritix.minecraft;

import dev.ralritix.minecraft.libs.gson.JsonArray;
import dev.ralritix.minecraft.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A small bounded in-memory queue. Alerts beyond its capacity or age are
 * dropped and counted.
 */
public final class AntiCheatQueue implements AutoCloseable {
    public static final int CAPACITY = 1_000;
    public static final long TTL_MILLIS = 24L * 60L * 60L * 1000L;
    public static final int MAX_BYTES = 48 * 1024;
    /**
     * drop() and close() saturate the counter at this bound instead of overflowing.
     */
    public static final long MAX_DROPPED = 9_007_199_254_740_991L;

    private final ArrayDeque<Alert> alerts = new ArrayDeque<>();
    private long dropped;
    private boolean closed;
    /**
     * The earliest time any stored alert reaches its TTL; expire() does nothing before it.
     * Long.MAX_VALUE means no stored alert can expire.
     */
    private long nextExpiry = Long.MAX_VALUE;

    /**
     * Expiry runs first so aged alerts free capacity. An alert already at or past the TTL is
     * counted as dropped, not stored. For example, occurredAt equal to now minus TTL_MILLIS is
     * dropped.
     */
    public synchronized void offer(Alert alert, long now) {
        expire(now);
        if (closed || alert == null || alerts.size() >= CAPACITY) drop();
        else if (alert.occurredAt().toEpochMilli() <= now - TTL_MILLIS) drop();
        else {
            alerts.addLast(alert);
            nextExpiry = Math.min(nextExpiry, alert.occurredAt().toEpochMilli() + TTL_MILLIS);
        }
    }

    public synchronized void drop() {
        dropped = Math.min(MAX_DROPPED, dropped + 1);
    }

    public synchronized long dropped() { return dropped; }
    public synchronized int size(long now) { expire(now); return alerts.size(); }
    public synchronized boolean hasRoom(long now) { expire(now); return !closed && alerts.size() < CAPACITY; }

    /**
     * Removes aged alerts, counting each as dropped, and rebuilds nextExpiry from the survivors in
     * the same pass. Example: alerts at t=0 and t=10 with now = TTL_MILLIS. The first is removed
     * because 0 is not greater than 0, and nextExpiry becomes 10 + TTL_MILLIS.
     */
    private void expire(long now) {
        if (now < nextExpiry) return;
        nextExpiry = Long.MAX_VALUE;
        alerts.removeIf(alert -> {
            if (alert.occurredAt().toEpochMilli() > now - TTL_MILLIS) {
                nextExpiry = Math.min(nextExpiry, alert.occurredAt().toEpochMilli() + TTL_MILLIS);
                return false;
            }
            drop();
            return true;
        });
    }

    /**
     * Throws on a closed queue, a null list, more than 20 statuses, or duplicate ids. Alerts are
     * added oldest first until 50 are taken or the serialized body reaches MAX_BYTES. Nothing is
     * removed here; only acknowledge removes alerts, so after a failed upload the same alerts
     * appear in the next batch.
     */
    public synchronized Batch batch(List<AdapterStatus> adapters, Instant now) {
        expire(now.toEpochMilli());
        if (closed) throw new IllegalStateException("Anti-cheat queue is closed.");
        if (adapters == null || adapters.size() > 20) throw new IllegalArgumentException("Invalid adapter status list.");
        final var statuses = new HashSet<String>();
        final var statusArray = new JsonArray();
        for (AdapterStatus adapter : adapters) {
            if (!statuses.add(adapter.id())) throw new IllegalArgumentException("Duplicate adapter status.");
            statusArray.add(adapter.json());
        }
        final var body = new JsonObject();
        body.addProperty("observedAt", now.toString());
        body.add("adapters", statusArray);
        body.addProperty("dropped", dropped);
        final var array = new JsonArray();
        body.add("alerts", array);
        final var identifiers = new ArrayList<UUID>();
        for (Alert alert : alerts) {
            if (identifiers.size() == 50) break;
            array.add(alert.json());
            // The whole body is re-serialized per alert, so the check measures exactly the bytes
            // that will be sent, including statuses and the dropped count. The alert that crosses
            // the limit is taken back out and stays queued.
            if (body.toString().getBytes(StandardCharsets.UTF_8).length >= MAX_BYTES) {
                array.remove(array.size() - 1);
                break;
            }
            identifiers.add(alert.id());
        }
        // Can only trigger when the statuses alone are too large, because an empty alert array is
        // the smallest body possible.
        if (body.toString().getBytes(StandardCharsets.UTF_8).length >= MAX_BYTES)
            throw new IllegalArgumentException("Adapter status exceeds the safe request limit.");
        return new Batch(body, List.copyOf(identifiers));
    }

    /**
     * Removes alerts by id. Ids that have since expired are ignored, and alerts offered after the
     * batch was built stay queued.
     */
    public synchronized void acknowledge(Batch batch) {
        final var ids = new HashSet<>(batch.ids());
        alerts.removeIf(alert -> ids.contains(alert.id()));
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        // Alerts still queued at close count as dropped. Afterwards hasRoom is false, offer only
        // counts drops, and batch throws.
        dropped = Math.min(MAX_DROPPED, dropped + alerts.size());
        alerts.clear();
        nextExpiry = Long.MAX_VALUE;
    }

    /**
     * Returns the value unchanged or throws. null is allowed only when nullable; blank text, text
     * over the length, or any ISO control character is rejected.
     */
    private static String printable(String value, int length, boolean nullable) {
        if (nullable && value == null) return null;
        if (value == null || value.isBlank() || value.length() > length
                || value.chars().anyMatch(Character::isISOControl)) throw new IllegalArgumentException("Unsupported anti-cheat metadata.");
        return value;
    }

    /**
     * version may be null when no plugin was found. status must be one of the six listed literals.
     */
    public record AdapterStatus(String id, String version, String status, String detail) {
        public AdapterStatus {
            id = printable(id, 32, false);
            version = printable(version, 80, true);
            detail = printable(detail, 160, false);
            if (!Set.of("hooked", "not_installed", "incompatible", "disabled", "error", "unsupported").contains(status))
                throw new IllegalArgumentException("Invalid adapter status.");
        }
        JsonObject json() {
            final var body = new JsonObject();
            body.addProperty("id", id);
            body.addProperty("version", version);
            body.addProperty("status", status);
            body.addProperty("detail", detail);
            return body;
        }
    }

    /**
     * Identity and text fields throw when invalid. A malformed username or violation level is
     * instead replaced with null, so the alert is still kept. For example, a level of NaN or -1
     * and a username "ab" all become null. Unlike AdapterStatus, pluginVersion is required here.
     */
    public record Alert(UUID id, String plugin, String pluginVersion, UUID uuid, String username,
            String check, Double violationLevel, Instant occurredAt) {
        public Alert {
            if (id == null || uuid == null || uuid.equals(new UUID(0, 0)) || occurredAt == null)
                throw new IllegalArgumentException("Invalid anti-cheat identity.");
            plugin = printable(plugin, 32, false);
            pluginVersion = printable(pluginVersion, 80, false);
            check = printable(check, 100, false);
            if (username != null && !username.matches("[A-Za-z0-9_]{3,16}")) username = null;
            if (violationLevel != null && (!Double.isFinite(violationLevel) || violationLevel < 0 || violationLevel > 1_000_000_000D))
                violationLevel = null;
        }
        JsonObject json() {
            final var body = new JsonObject();
            body.addProperty("id", id.toString());
            body.addProperty("plugin", plugin);
            body.addProperty("pluginVersion", pluginVersion);
            body.addProperty("uuid", uuid.toString());
            body.addProperty("username", username);
            body.addProperty("check", check);
            body.addProperty("violationLevel", violationLevel);
            body.addProperty("occurredAt", occurredAt.toString());
            return body;
        }
    }

    public record Batch(JsonObject body, List<UUID> ids) {}
}
