/*
 * Sends server heartbeats, account link requests, ban snapshots and anti-cheat batches as JSON
 * POSTs to a dashboard connector, and reports each outcome as a Reply future instead of throwing.
 * Each public method checks its input, then hands the work through submit to a two-thread bounded
 * pool. On a worker, request makes one HTTP call, waits at most five seconds, and accepts a 200
 * response only if it echoes what was sent. The closed flag and the pendingWork set are shared
 * state, so close() can finish every outstanding future with an unavailable reply and then stop
 * the threads.
 */
package dev.ralritix.minecraft;

import dev.ralritix.minecraft.libs.gson.JsonObject;
import dev.ralritix.minecraft.libs.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public final class BridgeClient implements AutoCloseable {
    /**
     * Status 0 marks a local failure or timeout that has no usable HTTP status; success is true
     * only after a 200 response passes the per-operation checks in request.
     */
    public record Reply(int status, boolean success, String message) {}

    /**
     * Size limit of 16 KiB, passed to LimitedBodySubscriber for every response body.
     */
    private static final int RESPONSE_LIMIT = 16 * 1024;
    private final BridgeSettings settings;
    private final HttpClient http;
    /**
     * Two fixed threads, a 16-slot queue and AbortPolicy mean at most 18 tasks are held at once;
     * the next submission is rejected, and submit answers it with a 429 reply.
     */
    private final ThreadPoolExecutor workers;
    /**
     * Set once by close(); it is checked before queuing, before each request and between snapshot
     * parts.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Holds futures that are not yet completed; submit adds each one and removes it on completion,
     * so close() can resolve whatever is still outstanding.
     */
    private final Set<CompletableFuture<Reply>> pendingWork = ConcurrentHashMap.newKeySet();

    public BridgeClient(BridgeSettings settings) {
        this.settings = settings;
        // Redirects are never followed, so a request and its Authorization header go only to the
        // URI built by BridgeSettings.endpoint; a redirect status comes back as a non-200 reply.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .version(HttpClient.Version.HTTP_1_1)
                .build();
        // Keep Bukkit/Paper schedulers free even if the network misbehaves.
        this.workers = new ThreadPoolExecutor(
                2, 2,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(16),
                task -> {
                    // Daemon threads, so a hung request does not keep the JVM running.
                    Thread thread = new Thread(task, "RalriTix-connector");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy());
    }

    public CompletableFuture<Reply> heartbeat(String version, int onlinePlayers, int maxPlayers,
                                              Double tps, boolean onlineMode) {
        JsonObject body = new JsonObject();
        body.addProperty("name", settings.serverName());
        body.addProperty("version", version);
        body.addProperty("onlinePlayers", onlinePlayers);
        body.addProperty("maxPlayers", maxPlayers);
        // Null, NaN or infinite tps is sent as JSON null; finite values are clamped to 0 to 20, so
        // 21.4 is sent as 20 and -1 as 0.
        if (tps == null || !Double.isFinite(tps)) {
            body.add("tps", null);
        } else {
            body.addProperty("tps", Math.max(0, Math.min(20, tps)));
        }
        body.addProperty("onlineMode", onlineMode);
        return post("heartbeat", body);
    }

    public CompletableFuture<Reply> link(String code, UUID uuid, String username) {
        if (code == null || !code.matches("[A-HJ-NP-Z2-9]{10}") || uuid == null
                || username == null || !username.matches("[A-Za-z0-9_]{3,16}")) {
            return CompletableFuture.completedFuture(new Reply(400, false,
                    "Invalid link details."));
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("uuid", uuid.toString());
        body.addProperty("username", username);
        return post("link", body);
    }

    /**
     * Sends every snapshot part in order inside one worker task, so all parts share one pool slot
     * and one future; the result is the reply of the first failing part, or else the reply of the
     * last part.
     */
    public CompletableFuture<Reply> bans(BanSnapshot snapshot) {
        if (snapshot == null) {
            return CompletableFuture.completedFuture(new Reply(400, false,
                    "A complete snapshot is required."));
        }
        return submit(() -> {
            // Starts as unavailable, so a snapshot with no parts completes as unavailable without
            // sending anything.
            Reply result = unavailable();
            for (int part = 0; part < snapshot.parts().size(); part++) {
                // Checked before each part, so close() stops a multi-part upload between requests.
                if (closed.get()) {
                    return unavailable();
                }
                if (part > 0) {
                    try {
                        // Pauses 800 ms between parts, so a 4-part snapshot spends about 2.4 s
                        // sleeping on top of its requests.
                        Thread.sleep(800L);
                    } catch (InterruptedException exception) {
                        // Restores the interrupt flag, which shutdownNow in close() sets, and
                        // drops the remaining parts.
                        Thread.currentThread().interrupt();
                        return unavailable();
                    }
                }
                result = request("bans/snapshot", snapshot.parts().get(part));
                // Stops at the first rejected part; later parts are not sent.
                if (!result.success()) {
                    return result;
                }
            }
            return result;
        });
    }

    public CompletableFuture<Reply> antiCheat(AntiCheatQueue.Batch batch) {
        // Measures the serialized body in UTF-8 bytes; a body of MAX_BYTES or more is rejected
        // with 400 before it is queued.
        if (batch == null || batch.body().toString().getBytes(StandardCharsets.UTF_8).length
                >= AntiCheatQueue.MAX_BYTES) {
            return CompletableFuture.completedFuture(new Reply(400, false,
                    "A bounded anti-cheat batch is required."));
        }
        return post("anticheat", batch.body());
    }

    private CompletableFuture<Reply> post(String operation, JsonObject body) {
        return submit(() -> request(operation, body));
    }

    /**
     * Runs work on the pool behind a tracked future; the caller always gets a future, completed
     * with 429 when the pool is full and with unavailable after close().
     */
    private CompletableFuture<Reply> submit(Supplier<Reply> work) {
        if (closed.get()) {
            return CompletableFuture.completedFuture(unavailable());
        }
        CompletableFuture<Reply> future = new CompletableFuture<>();
        pendingWork.add(future);
        future.whenComplete((ignored, failure) -> pendingWork.remove(future));
        // This second check covers a race with close(): if close() ran after the first check but
        // before the add, its forEach may have missed this future, so it is completed here.
        if (closed.get()) {
            future.complete(unavailable());
            return future;
        }
        try {
            workers.execute(() -> {
                // Skips the work if close() already completed the future while the task sat in the
                // queue.
                if (future.isDone()) {
                    return;
                }
                try {
                    // Runtime failures inside work become an unavailable reply rather than an
                    // exceptional future.
                    future.complete(work.get());
                } catch (RuntimeException exception) {
                    future.complete(unavailable());
                }
            });
        } catch (RejectedExecutionException exception) {
            // AbortPolicy throws once both threads are busy and all 16 queue slots are taken.
            future.complete(new Reply(429, false,
                    "The connector is busy. Please try again shortly."));
        }
        return future;
    }

    /**
     * Performs one blocking POST on the calling worker thread and turns every outcome, exceptions
     * included, into a Reply, so nothing escapes to the pool.
     */
    private Reply request(String operation, JsonObject body) {
        if (closed.get()) {
            return unavailable();
        }
        HttpRequest request = HttpRequest.newBuilder(settings.endpoint(operation))
                .timeout(Duration.ofSeconds(5))
                .header("Authorization", "Bearer " + settings.connectorKey())
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "RalriTix-Minecraft/1.6.0")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // Sends asynchronously so the wait below can be bounded and the exchange cancelled; the
        // body is read through LimitedBodySubscriber with RESPONSE_LIMIT.
        CompletableFuture<HttpResponse<byte[]>> pending = http.sendAsync(request,
                ignored -> new LimitedBodySubscriber(RESPONSE_LIMIT));
        try {
            // Waits at most 5 seconds for the whole response, the same as the request timeout.
            HttpResponse<byte[]> response = pending.get(5, TimeUnit.SECONDS);
            int status = response.statusCode();
            // Any status other than 200, including 201 or a redirect, is a failure whose message
            // comes from errorMessage.
            if (status != 200) {
                return new Reply(status, false, errorMessage(status));
            }

            // A body that is not a JSON object throws here, and the last catch turns it into
            // unavailable.
            JsonObject parsed = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if ("link".equals(operation)) {
                JsonObject linked = parsed.getAsJsonObject("linked");
                // A 200 link response counts only if linked echoes the uuid and username that were
                // sent and carries a 17 to 20 digit discordId and a linkedAt field; otherwise the
                // reply is unavailable, not a success.
                boolean valid = linked != null && linked.has("discordId") && linked.has("uuid")
                        && linked.has("username") && linked.has("linkedAt")
                        && linked.get("discordId").getAsString().matches("[0-9]{17,20}")
                        && body.get("uuid").getAsString().equals(linked.get("uuid").getAsString())
                        && body.get("username").getAsString().equals(linked.get("username").getAsString());
                if (!valid) {
                    return unavailable();
                }
            }
            if ("bans/snapshot".equals(operation)) {
                // For part 2 of totalParts 3, lastPart is true, and only then must complete be
                // true; every part needs accepted true and the sent snapshotId echoed back.
                boolean lastPart = body.get("part").getAsInt() == body.get("totalParts").getAsInt() - 1;
                if (!parsed.has("accepted") || !parsed.get("accepted").getAsBoolean()
                        || !parsed.has("complete") || !parsed.has("snapshotId")
                        || !body.get("snapshotId").getAsString().equals(parsed.get("snapshotId").getAsString())
                        || (lastPart && !parsed.get("complete").getAsBoolean())) {
                    return unavailable();
                }
            }
            if ("anticheat".equals(operation)) {
                // With 5 alerts sent, received must be 5 and inserted plus duplicates must equal
                // 5, so 3 and 2 pass while 3 and 1 fail.
                int expected = body.getAsJsonArray("alerts").size();
                if (!parsed.has("accepted") || !parsed.get("accepted").isJsonPrimitive()
                        || !parsed.getAsJsonPrimitive("accepted").isBoolean()
                        || !parsed.get("accepted").getAsBoolean()
                        || !count(parsed, "received", expected, expected)
                        || !count(parsed, "inserted", 0, expected)
                        || !count(parsed, "duplicates", 0, expected)
                        || parsed.get("inserted").getAsInt() + parsed.get("duplicates").getAsInt()
                        != expected) {
                    return unavailable();
                }
            }
            return new Reply(status, true, "link".equals(operation)
                    ? "Your Minecraft account is now linked to Discord." : "Connected.");
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and cancels the exchange so it does not outlive the
            // abandoned wait.
            Thread.currentThread().interrupt();
            pending.cancel(true);
            return unavailable();
        } catch (TimeoutException exception) {
            // Timeout gets its own message because the server may still have completed the
            // request; the exchange is cancelled first.
            pending.cancel(true);
            return new Reply(0, false, "The connector timed out. Use /minecraft link in Discord to check whether linking completed; /minecraft status checks the connection.");
        } catch (Exception exception) {
            // Parse errors, missing or mistyped JSON fields and failed exchanges all end up here
            // and are reported as unavailable.
            pending.cancel(true);
            return unavailable();
        }
    }

    /**
     * True only for a JSON number that is finite, whole and within min to max inclusive; 3.0
     * passes, while 3.5 and the string "3" fail.
     */
    private static boolean count(JsonObject body, String name, int min, int max) {
        if (!body.has(name) || !body.get(name).isJsonPrimitive()
                || !body.getAsJsonPrimitive(name).isNumber()) {
            return false;
        }
        double value = body.get(name).getAsDouble();
        return Double.isFinite(value) && value == Math.floor(value)
                && value >= min && value <= max;
    }

    private static String errorMessage(int status) {
        // Public messages stay generic.
        return switch (status) {
            case 401, 403 -> "The Minecraft connector is not authorized. Please ask a server administrator to check its setup.";
            case 409 -> "Linking is not ready, or an account is already linked. Check /minecraft status for connection health and /minecraft link for your account; unlink before changing accounts.";
            // 400, 404 and 410 share the invalid-code message for every operation, not only link.
            case 400, 404, 410 -> "That code is invalid, expired, or already used. Request a new code with /minecraft link in Discord.";
            case 429 -> "Too many attempts. Please wait before trying again.";
            default -> "The connector is unavailable. Check /minecraft status for connection health and /minecraft link to see whether your account was linked.";
        };
    }

    /**
     * Shared failure reply with status 0, used for closed state, interruption, rejected responses
     * and unexpected exceptions.
     */
    private static Reply unavailable() {
        return new Reply(0, false, "The connector is unavailable. Check /minecraft status for connection health and /minecraft link to see whether your account was linked.");
    }

    @Override
    public void close() {
        // compareAndSet makes the shutdown run only once, however often close() is called.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Completes outstanding futures first so callers see unavailable at once; tasks still
        // queued then skip their work through the isDone check.
        pendingWork.forEach(future -> future.complete(unavailable()));
        // Interrupts running workers; a snapshot sleep or a pending.get wait turns that interrupt
        // into an unavailable reply.
        workers.shutdownNow();
        http.shutdownNow();
    }
}
