/*
 * Validates and normalizes the connector configuration in the record's compact constructor, so any
 * instance holds a checked base URL, guild ID, key, server name and heartbeat interval. endpoint
 * then builds per-operation URIs from it, and invalid settings throw IllegalArgumentException with
 * a message naming the setting to fix.
 */
package dev.ralritix.minecraft;

import java.net.URI;
import java.util.Set;

public record BridgeSettings(URI baseUrl, String guildId, String connectorKey,
                             String serverName, int heartbeatSeconds) {
    /**
     * Literal loopback hosts, the only hosts allowed over plain HTTP.
     */
    private static final Set<String> HTTP_LOOPBACK = Set.of("127.0.0.1", "[::1]", "::1");

    public BridgeSettings {
        // Port -1 means no port was given and passes; 0 and values above 65535 are rejected.
        if (baseUrl == null || baseUrl.getHost() == null || baseUrl.getUserInfo() != null
                || baseUrl.getRawQuery() != null || baseUrl.getRawFragment() != null
                || baseUrl.getPort() == 0 || baseUrl.getPort() > 65535) {
            throw new IllegalArgumentException("Set dashboard-url to a valid HTTPS dashboard address without credentials, query, or fragment.");
        }
        String scheme = baseUrl.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !("http".equalsIgnoreCase(scheme)
                && HTTP_LOOPBACK.contains(baseUrl.getHost()))) {
            throw new IllegalArgumentException("dashboard-url must use HTTPS; HTTP is allowed only for literal loopback addresses.");
        }
        // Any percent-encoding in the path is refused, so endpoint concatenates the path exactly
        // as written.
        if (baseUrl.getRawPath() != null && baseUrl.getRawPath().contains("%")) {
            throw new IllegalArgumentException("dashboard-url must not contain encoded path characters.");
        }
        if (guildId == null || !guildId.matches("[0-9]{17,20}")) {
            throw new IllegalArgumentException("Set guild-id to your Discord server ID.");
        }
        if (connectorKey == null || !connectorKey.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Set connector-key to the key generated in the Minecraft dashboard.");
        }
        if (serverName == null || serverName.isBlank() || serverName.length() > 80
                || serverName.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("server-name must contain 1 to 80 printable characters.");
        }
        // The interval is inclusive: 30 and 60 pass, 29 and 61 throw.
        if (heartbeatSeconds < 30 || heartbeatSeconds > 60) {
            throw new IllegalArgumentException("heartbeat-seconds must be between 30 and 60.");
        }
        baseUrl = URI.create(baseUrl.normalize().toString().replaceAll("/+$", ""));
        // Length is checked before stripping, so the stored name may be shorter than the
        // configured one.
        serverName = serverName.strip();
    }

    public URI endpoint(String operation) {
        // Only the four operations that BridgeClient sends are accepted; anything else throws
        // instead of producing a URL.
        if (!Set.of("heartbeat", "link", "bans/snapshot", "anticheat").contains(operation)) {
            throw new IllegalArgumentException("Unsupported connector operation.");
        }
        return URI.create(baseUrl + "/bridge/minecraft/" + guildId + "/" + operation);
    }

    @Override
    public String toString() {
        // Keeps the connector key and URL out of logs or exception text that print the record.
        return "BridgeSettings[credentials and endpoint redacted]";
    }
}
