// Stand-in for NoCheatPlus's hook manager: keeps hooks by id; a failed check goes to the hooks for its type or for ALL.
package fr.neatmonster.nocheatplus.hooks;

import fr.neatmonster.nocheatplus.checks.CheckType;
import fr.neatmonster.nocheatplus.checks.access.IViolationInfo;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.entity.Player;

public final class NCPHookManager {
    private static final Map<Integer, Map.Entry<CheckType, NCPHook>> HOOKS = new ConcurrentSkipListMap<>();
    private static final AtomicInteger IDS = new AtomicInteger();

    private NCPHookManager() {}

    public static Integer addHook(CheckType checkType, NCPHook hook) {
        var id = IDS.incrementAndGet();
        HOOKS.put(id, Map.entry(checkType, hook));
        return id;
    }

    public static NCPHook removeHook(Integer id) {
        var removed = HOOKS.remove(id);
        return removed == null ? null : removed.getValue();
    }

    public static Integer removeHook(NCPHook hook) {
        for (var entry : HOOKS.entrySet()) {
            if (entry.getValue().getValue() == hook && HOOKS.remove(entry.getKey()) != null) return entry.getKey();
        }
        return null;
    }

    /** Calls the matching hooks in the order they were added, until one cancels; returns whether one did. */
    public static boolean checkFailed(CheckType checkType, Player player, IViolationInfo info) {
        for (var hook : HOOKS.values()) {
            if ((hook.getKey() == checkType || hook.getKey() == CheckType.ALL)
                    && hook.getValue().onCheckFailure(checkType, player, info)) return true;
        }
        return false;
    }
}
