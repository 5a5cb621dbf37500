// Stand-in for Negativity 1.x's public alert event: the player, the cheat with its key, and whether it is an alert.
package com.elikill58.negativity.spigot.listeners;

import dev.ralritix.standin.ViolationEvent;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerCheatAlertEvent extends ViolationEvent {
    public static final class Cheat {
        private final String key;

        public Cheat(String key) { this.key = key; }

        public String getKey() { return key; }
    }

    private static final HandlerList HANDLERS = new HandlerList();
    private final Cheat cheat;
    private final boolean alert;

    public PlayerCheatAlertEvent(Player player, Cheat cheat, boolean alert) {
        super(player);
        this.cheat = cheat;
        this.alert = alert;
    }

    public Cheat getCheat() { return cheat; }
    public boolean isAlert() { return alert; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
