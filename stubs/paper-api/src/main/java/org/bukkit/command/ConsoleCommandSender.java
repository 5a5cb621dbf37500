// Stand-in for the Paper API: the server's console as a command sender; it holds every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(Component message) { server.print(CommandSender.describe(getName(), message)); }
}
