// Stand-in for Grim's flag event and its typed channel: a flag goes to the subscribers by priority, each able to cancel it.
package ac.grim.grimac.api.event.events;

import ac.grim.grimac.api.AbstractCheck;
import ac.grim.grimac.api.GrimUser;
import ac.grim.grimac.api.plugin.GrimPlugin;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public final class FlagEvent {
    private FlagEvent() {}

    public interface SupplierHandler {
        /** Returns whether the flag is cancelled from here on. */
        boolean onFlag(GrimUser user, AbstractCheck check, Supplier<String> verbose, boolean cancelled);
    }

    public static final class Channel {
        private record Subscriber(GrimPlugin plugin, SupplierHandler handler, int priority, boolean ignoreCancelled) {}

        private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

        public void onFlagSupplier(GrimPlugin plugin, SupplierHandler handler, int priority, boolean ignoreCancelled) {
            subscribers.add(new Subscriber(plugin, handler, priority, ignoreCancelled));
        }

        public void unsubscribe(Object handler) { subscribers.removeIf(subscriber -> subscriber.handler() == handler); }

        /** A cancelled flag skips the subscribers that ignore cancelled flags; returns whether it ends cancelled. */
        public boolean flag(GrimUser user, AbstractCheck check, boolean cancelled) {
            for (var subscriber : subscribers.stream().sorted(Comparator.comparingInt(Subscriber::priority)).toList()) {
                if (cancelled && subscriber.ignoreCancelled()) continue;
                cancelled = subscriber.handler().onFlag(user, check, () -> check.getCheckName() + " flagged", cancelled);
            }
            return cancelled;
        }
    }
}
