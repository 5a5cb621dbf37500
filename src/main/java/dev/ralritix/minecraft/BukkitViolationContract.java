/*
 * Resolves and verifies by reflection the getters of a cancellable Bukkit anti-cheat violation
 * event, so its player and check name can be read without compiling against that plugin. The
 * constructor picks getter names by plugin id, checks return types and which methods are static,
 * and throws NoSuchMethodException when the event's shape differs. checkName and shouldCapture
 * then invoke the stored Methods on events of eventType.
 */
package dev.ralritix.minecraft;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

final class BukkitViolationContract {
    /**
     * true selects the matrix contract and false the spartan one.
     */
    BukkitViolationContract(Class<?> eventClass, boolean matrix)
            throws ReflectiveOperationException {
        this(eventClass, matrix ? "matrix" : "spartan");
    }

    BukkitViolationContract(Class<?> eventClass, String plugin)
            throws ReflectiveOperationException {
        // The event must be a public Bukkit Event that is also Cancellable, because shouldCapture
        // casts it to Cancellable.
        if (!Event.class.isAssignableFrom(eventClass)
                || !Cancellable.class.isAssignableFrom(eventClass)
                || !Modifier.isPublic(eventClass.getModifiers())) {
            throw new NoSuchMethodException("Unsupported event type.");
        }
        this.eventType = eventClass.asSubclass(Event.class);
        this.player = eventClass.getMethod("getPlayer");
        // lightanticheat reads getCheckName, negativity reads getCheat, and every other id reads
        // getHackType.
        this.check = eventClass.getMethod(plugin.equals("lightanticheat") ? "getCheckName"
                : plugin.equals("negativity") ? "getCheat" : "getHackType");
        // For negativity, getKey is looked up on getCheat's return type and supplies the check's
        // string name.
        this.key = plugin.equals("negativity")
                ? check.getReturnType().getMethod("getKey")
                : null;
        this.alert = plugin.equals("negativity") ? eventClass.getMethod("isAlert") : null;
        Method cancelled = eventClass.getMethod("isCancelled");
        Method getHandlers = eventClass.getMethod("getHandlerList");
        // Negativity needs getKey returning String and isAlert returning boolean, lightanticheat
        // needs a String check name, and every other id needs an enum.
        boolean validCheck = key != null
                ? key.getReturnType() == String.class && alert.getReturnType() == boolean.class
                : plugin.equals("lightanticheat") ? check.getReturnType() == String.class
                        : check.getReturnType().isEnum();
        // getHandlerList must be static and return HandlerList, while the per-event getters must
        // be instance methods.
        if (!Player.class.isAssignableFrom(player.getReturnType())
                || !validCheck
                || Modifier.isStatic(player.getModifiers())
                || Modifier.isStatic(check.getModifiers())
                || (key != null && Modifier.isStatic(key.getModifiers()))
                || (alert != null && Modifier.isStatic(alert.getModifiers()))
                || cancelled.getReturnType() != boolean.class
                || !Modifier.isStatic(getHandlers.getModifiers())
                || getHandlers.getReturnType() != HandlerList.class) {
            throw new NoSuchMethodException("Unsupported event getters.");
        }
        // Only the Matrix event exposes a violation level.
        this.violations = plugin.equals("matrix") ? eventClass.getMethod("getViolations") : null;
        // The violation getter must return int and must not be static, or the contract is rejected
        // like any other mismatch.
        if (violations != null && violations.getReturnType() != int.class) {
            throw new NoSuchMethodException("Unsupported violation level getter.");
        }
        if (violations != null && Modifier.isStatic(violations.getModifiers())) {
            throw new NoSuchMethodException("Unsupported static violation level getter.");
        }
    }

    final Class<? extends Event> eventType;
    final Method player;
    final Method check;
    final Method violations;
    final Method key;
    final Method alert;

    String checkName(Event event) throws ReflectiveOperationException {
        Object value = check.invoke(event);
        // Negativity gives the cheat object's getKey, an enum result gives its constant name, and
        // a String result is returned as is.
        return key != null ? (String) key.invoke(value)
                : value instanceof Enum<?> named ? named.name() : (String) value;
    }

    boolean shouldCapture(Event event) throws ReflectiveOperationException {
        // Cancelled events are skipped, and for negativity an event is captured only when isAlert
        // returns true.
        return !((Cancellable) event).isCancelled()
                && (alert == null || Boolean.TRUE.equals(alert.invoke(event)));
    }
}
