// Stand-in for the dashboard's Minecraft bridge, the maker's server, which can't be had. It takes the plug-in's four
// POSTs on 127.0.0.1 for one guild with one connector key, issues single-use link codes from its console (standing in
// for the Discord side) and keeps in memory, and prints, what it is sent.
package dev.ralritix.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Each request runs through handle, which holds the instance lock that issueCode also takes, so
 * the code map, the pending snapshot parts and the seen alert ids are touched by one thread at a
 * time. The path after the guild prefix picks the operation. answer gives 404 for a wrong method
 * or path and 401 for a wrong bearer key. It gives 400 for a body that is not a JSON object, or
 * for a missing or mistyped field that a handler trips over. Each handler logs through the
 * replaceable output consumer and returns a JSON reply, which handle writes back with its status
 * before the exchange is closed.
 */
public final class DashboardStub {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Set<String> OPERATIONS = Set.of("heartbeat", "link", "bans/snapshot", "anticheat");

    private record Code(String discordId, Instant expiresAt) {}
    private record Answer(int status, JsonObject body) {}

    private final HttpServer http;
    private final String prefix, key;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, JsonArray[]> snapshots = new HashMap<>();
    private final Set<String> alertIds = new HashSet<>();
    private volatile Consumer<String> output = System.out::println;

    public DashboardStub(int port, String guildId, String connectorKey) throws IOException {
        prefix = "/bridge/minecraft/" + guildId + "/";
        key = connectorKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }
    public void setOutput(Consumer<String> output) { this.output = output; }

    /** A fresh code for the Discord user: 10 characters, single-use, valid for 10 minutes. */
    public synchronized String issueCode(String discordId) {
        if (!discordId.matches("[0-9]{17,20}")) throw new IllegalArgumentException("A Discord ID has 17 to 20 digits.");
        var code = new StringBuilder();
        while (code.length() < 10) code.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        codes.put(code.toString(), new Code(discordId, Instant.now().plus(Duration.ofMinutes(10))));
        return code.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var path = exchange.getRequestURI().getRawPath();
            var answer = answer(exchange.getRequestMethod(), path.startsWith(prefix) ? path.substring(prefix.length()) : "",
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestBody().readAllBytes());
            output.accept(exchange.getRequestMethod() + " " + path + " -> " + answer.status());
            var bytes = answer.body().toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private Answer answer(String method, String operation, String authorization, byte[] request) {
        if (!method.equals("POST") || !OPERATIONS.contains(operation)) return error(404, "Not found.");
        if (!("Bearer " + key).equals(authorization)) return error(401, "The connector key is not valid.");
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(request, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return error(400, "A JSON object is required.");
        }
        try {
            return switch (operation) {
                case "heartbeat" -> heartbeat(body);
                case "link" -> link(body);
                case "bans/snapshot" -> snapshot(body);
                default -> antiCheat(body);
            };
        } catch (RuntimeException malformed) {
            return error(400, "Malformed " + operation + " request.");
        }
    }

    private Answer heartbeat(JsonObject body) {
        output.accept("Heartbeat: " + body.get("name").getAsString() + ", version " + body.get("version").getAsString()
                + ", players " + body.get("onlinePlayers").getAsInt() + "/" + body.get("maxPlayers").getAsInt()
                + ", TPS " + body.get("tps") + ", online mode " + body.get("onlineMode").getAsBoolean());
        var reply = new JsonObject();
        reply.addProperty("received", true);
        return new Answer(200, reply);
    }

    private Answer link(JsonObject body) {
        var code = codes.remove(body.get("code").getAsString());
        if (code == null || code.expiresAt().isBefore(Instant.now())) return error(404, "That code is invalid, expired, or already used.");
        var linked = new JsonObject();
        linked.addProperty("discordId", code.discordId());
        linked.addProperty("uuid", body.get("uuid").getAsString());
        linked.addProperty("username", body.get("username").getAsString());
        linked.addProperty("linkedAt", Instant.now().toString());
        output.accept("Linked Discord user " + code.discordId() + " to " + linked.get("username").getAsString()
                + " (" + linked.get("uuid").getAsString() + ")");
        var reply = new JsonObject();
        reply.add("linked", linked);
        return new Answer(200, reply);
    }

    /** Holds the parts of each snapshot; the last missing part replaces the ban list with the complete one. */
    private Answer snapshot(JsonObject body) {
        var id = body.get("snapshotId").getAsString();
        int part = body.get("part").getAsInt(), total = body.get("totalParts").getAsInt();
        if (total < 1 || total > 100) return error(400, "totalParts must be 1 to 100.");
        var parts = snapshots.computeIfAbsent(id, ignored -> new JsonArray[total]);
        parts[part] = body.getAsJsonArray("entries");
        var complete = !Arrays.asList(parts).contains(null);
        if (complete) {
            snapshots.remove(id);
            var bans = new ArrayList<JsonElement>();
            for (var entries : parts) entries.forEach(bans::add);
            output.accept("Ban list replaced: " + bans.size() + " entries");
            for (var ban : bans) {
                var entry = ban.getAsJsonObject();
                output.accept("  " + entry.get("uuid").getAsString() + " " + entry.get("username") + " reason " + entry.get("reason")
                        + " source " + entry.get("source") + " expires " + entry.get("expiresAt"));
            }
        }
        var reply = new JsonObject();
        reply.addProperty("accepted", true);
        reply.addProperty("complete", complete);
        reply.addProperty("snapshotId", id);
        return new Answer(200, reply);
    }

    /** Records each alert once, by its id, and the adapter statuses sent with the batch. */
    private Answer antiCheat(JsonObject body) {
        var alerts = body.getAsJsonArray("alerts");
        int inserted = 0;
        for (var element : alerts) {
            var alert = element.getAsJsonObject();
            if (!alertIds.add(alert.get("id").getAsString())) continue;
            inserted++;
            output.accept("Alert: " + alert.get("plugin").getAsString() + " " + alert.get("username") + " "
                    + alert.get("check").getAsString() + " level " + alert.get("violationLevel"));
        }
        var statuses = new StringBuilder("Adapters (dropped " + body.get("dropped").getAsLong() + "):");
        for (var element : body.getAsJsonArray("adapters")) {
            var adapter = element.getAsJsonObject();
            statuses.append(' ').append(adapter.get("id").getAsString()).append('=').append(adapter.get("status").getAsString());
        }
        output.accept(statuses.toString());
        var reply = new JsonObject();
        reply.addProperty("accepted", true);
        reply.addProperty("received", alerts.size());
        reply.addProperty("inserted", inserted);
        reply.addProperty("duplicates", alerts.size() - inserted);
        return new Answer(200, reply);
    }

    private static Answer error(int status, String message) {
        var body = new JsonObject();
        body.addProperty("error", message);
        return new Answer(status, body);
    }

    /** Arguments: port, guild id, connector key. Console: code <discord-id> prints a fresh link code. */
    public static void main(String[] args) throws IOException {
        var stub = new DashboardStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Dashboard stub on http://127.0.0.1:" + stub.port() + " for guild " + args[1]);
        var in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            var words = line.strip().split("\\s+");
            try {
                if (words.length != 2 || !words[0].equals("code")) throw new IllegalArgumentException("Type: code <discord-id>");
                System.out.println("Code for " + words[1] + ": " + stub.issueCode(words[1]) + " (single use, valid 10 minutes)");
            } catch (IllegalArgumentException wrong) {
                System.out.println(wrong.getMessage());
            }
        }
        // Without a console the stub goes on serving until it is killed.
    }
}
