/*
 * Turns a complete ban list into ordered JSON parts that share one random snapshotId, each
 * carrying its part index, totalParts and observedAt. The constructor validates the input, sorts
 * entries by UUID string and rejects duplicate UUIDs. It then packs entries greedily into arrays
 * of at most 100 entries within a 47 KiB budget and checks each wrapped part against the 48 KiB
 * request limit. Any breach throws IllegalArgumentException, so a snapshot is either built in full
 * or not at all. Limits are 10 000 entries and 100 parts.
 */
package dev.ralritix.minecraft;

import dev.ralritix.minecraft.libs.gson.JsonArray;
import dev.ralritix.minecraft.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/** Splits a complete ban list into bounded multipart request payloads, rejecting unsupported data. */
public final class BanSnapshot {
    public static final int MAX_REQUEST_BYTES = 48 * 1024;
    /**
     * Leaves 1 KiB of the request limit for the wrapper fields around each entries array.
     */
    private static final int ENTRY_BUDGET_BYTES = 47 * 1024;
    private final String id;
    private final Instant observedAt;
    private final List<JsonObject> parts;

    public BanSnapshot(List<Entry> entries, Instant observedAt) {
        if (entries == null || entries.size() > 10_000 || observedAt == null)
            throw new IllegalArgumentException("The complete ban list exceeds the supported limit or is unavailable.");
        this.id = UUID.randomUUID().toString();
        this.observedAt = observedAt;
        final var ordered = new ArrayList<>(entries);
        // Sorting by UUID string gives a fixed order, so the same set of bans always splits into
        // the same parts.
        ordered.sort(Comparator.comparing(entry -> entry.uuid().toString()));
        final var seen = new HashSet<UUID>();

        final var batches = new ArrayList<JsonArray>();
        var current = new JsonArray();
        // Starts at 2 for the array brackets. Each entry adds its JSON length plus 1 for a
        // separating comma.
        int bytes = 2;
        for (Entry entry : ordered) {
            if (!seen.add(entry.uuid())) throw new IllegalArgumentException("Duplicate UUID in complete ban list.");
            final var json = entry.json();
            final int size = json.toString().getBytes(StandardCharsets.UTF_8).length + 1;
            if (size > ENTRY_BUDGET_BYTES)
                throw new IllegalArgumentException("A complete ban entry exceeds the supported limit.");
            // Closes the current array before adding the entry when it already holds 100 entries
            // or the entry would exceed the budget. For example, with bytes at 48 000 and a
            // 200-byte entry, 48 200 is over 48 128, so a new part starts.
            if (current.size() == 100 || bytes + size > ENTRY_BUDGET_BYTES) {
                batches.add(current);
                current = new JsonArray();
                bytes = 2;
            }
            current.add(json);
            bytes += size;
        }
        // An empty ban list still yields one part with an empty entries array, so totalParts is
        // never 0.
        if (!current.isEmpty() || batches.isEmpty()) batches.add(current);
        if (batches.size() > 100)
            throw new IllegalArgumentException("The complete ban list exceeds the supported multipart limit.");

        final var built = new ArrayList<JsonObject>(batches.size());
        for (int part = 0; part < batches.size(); part++) {
            final var object = new JsonObject();
            object.addProperty("snapshotId", id);
            object.addProperty("part", part);
            object.addProperty("totalParts", batches.size());
            object.addProperty("observedAt", observedAt.toString());
            object.add("entries", batches.get(part));
            // A final check of the complete wrapped part against the request limit.
            if (object.toString().getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES)
                throw new IllegalArgumentException("Snapshot cannot fit the safe request limit.");
            built.add(object);
        }
        this.parts = List.copyOf(built);
    }

    public String id() { return id; }
    public Instant observedAt() { return observedAt; }
    public List<JsonObject> parts() { return parts; }

    /** One ban entry with a non-nil UUID and, if present, a valid Minecraft username. */
    public record Entry(UUID uuid, String username, String reason, String source,
            Instant createdAt, Instant expiresAt) {
        public Entry {
            // A nil UUID, a missing createdAt, a username outside 3–16 word characters, or an
            // expiry before creation each reject the whole list. A null username is allowed.
            if (uuid == null || uuid.equals(new UUID(0, 0)) || createdAt == null
                    || (username != null && !username.matches("[A-Za-z0-9_]{3,16}"))
                    || (expiresAt != null && expiresAt.isBefore(createdAt)))
                throw new IllegalArgumentException("The complete ban list contains an unsupported entry.");
            reason = safeText(reason, 1_000);
            source = safeText(source, 100);
        }

        /**
         * null passes through. Tab, newline and carriage return are the only control characters
         * accepted, and text over the maximum length throws.
         */
        private static String safeText(String value, int maximum) {
            if (value == null) return null;
            if (value.length() > maximum || value.chars().anyMatch(character ->
                    Character.isISOControl(character) && character != '\t' && character != '\n' && character != '\r'))
                throw new IllegalArgumentException("The complete ban list contains unsupported text.");
            return value;
        }

        JsonObject json() {
            final var object = new JsonObject();
            object.addProperty("uuid", uuid.toString());
            object.addProperty("username", username);
            object.addProperty("reason", reason);
            object.addProperty("source", source);
            object.addProperty("createdAt", createdAt.toString());
            // A missing expiry is written as JSON null.
            object.addProperty("expiresAt", expiresAt == null ? null : expiresAt.toString());
            return object;
        }
    }
}
