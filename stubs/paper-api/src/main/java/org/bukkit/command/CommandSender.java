// Stand-in for the Paper API: whoever sends a command, a player or the console.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

public interface CommandSender {
    String getName();
    boolean hasPermission(String permission);
    void sendMessage(Component message);

    /** The console line for a message: its receiver, its colour and its text. */
    static String describe(String receiver, Component message) {
        var text = message instanceof TextComponent plain ? plain.content() : message.toString();
        return "[to " + receiver + "] (" + (message.color() == null ? "plain" : message.color()) + ") " + text;
    }
}
