// Stand-in for Spartan's public violation event: the player and the check as an enum.
package me.vagdedes.spartan.api;

import dev.ralritix.standin.ViolationEvent;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerViolationEvent extends ViolationEvent {
    public enum HackType { KillAura, Speed, Fly, NoFall, Velocity, FastClicks }

    private static final HandlerList HANDLERS = new HandlerList();
    private final HackType hackType;

    public PlayerViolationEvent(Player player, HackType hackType) {
        super(player);
        this.hackType = hackType;
    }

    public HackType getHackType() { return hackType; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
