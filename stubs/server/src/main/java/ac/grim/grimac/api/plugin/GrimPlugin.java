// Stand-in for Grim's handle on the plug-in that subscribes to its events.
package ac.grim.grimac.api.plugin;

public record GrimPlugin(Object plugin) {}
