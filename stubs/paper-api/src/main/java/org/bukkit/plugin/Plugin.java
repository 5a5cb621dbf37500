// Stand-in for the Paper API: a plug-in as the server sees it.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    PluginDescriptionFile getDescription();
    Server getServer();
}
