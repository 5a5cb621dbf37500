// Stand-in for the Paper API: a player on the server. Permissions set on the player win over the defaults in plugin.yml.
package org.bukkit.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Has no operator status: a permission neither set here nor declared in plugin.yml is false,
 * whereas Paper grants such permissions to operators.
 */
public class Player implements CommandSender {
    private final Server server;
    private final UUID id;
    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online = true;

    public Player(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    @Override public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.getPluginManager().permissionDefault(permission));
    }

    @Override public void sendMessage(Component message) { server.print(CommandSender.describe(name, message)); }
}
