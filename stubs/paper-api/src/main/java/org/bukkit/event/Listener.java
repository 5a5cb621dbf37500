// Stand-in for the Paper API: marks an object whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {}
