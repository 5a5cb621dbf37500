// Stand-in for the Paper API: the base of a plug-in's main class. The plug-in manager gives it its server, its name and
// version, its data folder plugins/<name>/, its declared commands and a logger that prints its name and the level.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called once by the plug-in manager before the plug-in is enabled; commands map each name to its usage. */
    public final void init(Server server, PluginDescriptionFile description, Map<String, String> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = server.getDirectory().resolve("plugins").resolve(description.getName()).toFile();
        commands.forEach((name, usage) -> this.commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, usage, this)));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord entry) {
                server.print("[" + description.getName() + "] " + entry.getLevel() + ": " + entry.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
    }

    public void onEnable() {}
    public void onDisable() {}

    @Override public String getName() { return description.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public Server getServer() { return server; }
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Logger getLogger() { return logger; }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    /** Writes the jar's config.yml to the data folder unless a config.yml is there. */
    public void saveDefaultConfig() {
        var file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        var source = ((URLClassLoader) getClass().getClassLoader()).findResource("config.yml");
        if (source == null) throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
        try (var in = source.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException failure) {
            logger.severe("Could not save config.yml to " + file + ": " + failure);
        }
    }

    /** Read once from the data folder's config.yml; a file that cannot be read gives an empty configuration. */
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                config = FileConfiguration.load(new File(dataFolder, "config.yml"));
            } catch (IOException | RuntimeException failure) {
                logger.severe("Cannot load config.yml: " + failure.getMessage());
                config = FileConfiguration.empty();
            }
        }
        return config;
    }
}
