// Stand-in for the Paper API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin plugin) {
        super(name);
        this.usage = usage;
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a disabled plug-in, a missing executor or a false answer shows the usage. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!plugin.isEnabled() || executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(Component.text(usage == null ? "/" + label : usage.replace("<command>", label)));
        }
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return plugin.isEnabled() && completer != null ? completer.onTabComplete(sender, this, alias, args) : List.of();
    }
}
