// Stand-in: the part the anti-cheat violation event stand-ins share, a player and the cancelled flag.
package dev.ralritix.standin;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public abstract class ViolationEvent extends Event implements Cancellable {
    private final Player player;
    private boolean cancelled;

    protected ViolationEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
