// Stand-in for the Paper API: the base of every event the plug-in manager dispatches.
package org.bukkit.event;

public abstract class Event {}
