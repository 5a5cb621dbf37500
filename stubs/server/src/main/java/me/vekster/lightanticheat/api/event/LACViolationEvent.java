// Stand-in for LightAntiCheat's public violation event: the player and the check's name.
package me.vekster.lightanticheat.api.event;

import dev.ralritix.standin.ViolationEvent;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class LACViolationEvent extends ViolationEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final String checkName;

    public LACViolationEvent(Player player, String checkName) {
        super(player);
        this.checkName = checkName;
    }

    public String getCheckName() { return checkName; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
