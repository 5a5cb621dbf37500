// Stand-in for Matrix's public violation event: the player, the check as an enum and the violation level.
package me.rerere.matrix.api.events;

import dev.ralritix.standin.ViolationEvent;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerViolationEvent extends ViolationEvent {
    public enum HackType { KILLAURA, SPEED, FLY, NOFALL, VELOCITY, REACH }

    private static final HandlerList HANDLERS = new HandlerList();
    private final HackType hackType;
    private final int violations;

    public PlayerViolationEvent(Player player, HackType hackType, int violations) {
        super(player);
        this.hackType = hackType;
        this.violations = violations;
    }

    public HackType getHackType() { return hackType; }
    public int getViolations() { return violations; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
