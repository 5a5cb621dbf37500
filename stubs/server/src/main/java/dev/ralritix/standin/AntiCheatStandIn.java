// Stand-in for an installed anti-cheat plug-in, under any catalog name and the version server.properties gives: enabled
// with the server, it flags a player through its own stand-in API: Grim's flag channel, the NoCheatPlus hooks, or its
// Bukkit violation event. A name without a stand-in API (such as Vulcan) is only seen installed.
package dev.ralritix.standin;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimAPIProvider;
import ac.grim.grimac.api.GrimAbstractAPI;
import ac.grim.grimac.api.GrimUser;
import ac.grim.grimac.api.event.events.FlagEvent;
import com.elikill58.negativity.spigot.listeners.PlayerCheatAlertEvent;
import fr.neatmonster.nocheatplus.checks.CheckType;
import fr.neatmonster.nocheatplus.hooks.NCPHookManager;
import java.util.Locale;
import me.vekster.lightanticheat.api.event.LACViolationEvent;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class AntiCheatStandIn extends JavaPlugin {
    @Override public void onEnable() { if (getName().equalsIgnoreCase("GrimAC")) GrimAPIProvider.init(new GrimAbstractAPI()); }
    @Override public void onDisable() { if (getName().equalsIgnoreCase("GrimAC")) GrimAPIProvider.init(null); }

    /** The option "cancelled" flags with the event already cancelled; "nonalert" sends a Negativity event that is no alert. */
    public void flag(Player player, String check, double level, String option) {
        if (!isEnabled()) throw new IllegalStateException(getName() + " is disabled");
        var cancelled = option.equals("cancelled");
        switch (getName().toLowerCase(Locale.ROOT)) {
            case "grimac" -> GrimAPIProvider.get().getEventBus().get(FlagEvent.class)
                    .flag(new GrimUser(player.getUniqueId(), player.getName()), new AbstractCheck(check, level), cancelled);
            case "nocheatplus" -> NCPHookManager.checkFailed(CheckType.valueOf(check), player, () -> level);
            case "spartan" -> call(new me.vagdedes.spartan.api.PlayerViolationEvent(player,
                    me.vagdedes.spartan.api.PlayerViolationEvent.HackType.valueOf(check)), cancelled);
            case "matrix" -> call(new me.rerere.matrix.api.events.PlayerViolationEvent(player,
                    me.rerere.matrix.api.events.PlayerViolationEvent.HackType.valueOf(check), (int) level), cancelled);
            case "lightanticheat" -> call(new LACViolationEvent(player, check), cancelled);
            case "negativity" -> call(new PlayerCheatAlertEvent(player, new PlayerCheatAlertEvent.Cheat(check),
                    !option.equals("nonalert")), cancelled);
            default -> throw new IllegalStateException(getName() + " has no stand-in API to flag through");
        }
        getServer().print(getName() + " flagged " + player.getName() + " for " + check + " (" + level + ")");
    }

    private void call(ViolationEvent event, boolean cancelled) {
        event.setCancelled(cancelled);
        getServer().getPluginManager().callEvent(event);
    }
}
