/*
 * Connects to NoCheatPlus through reflection as an observe-only hook and passes each reported
 * check failure to a capture callback. The constructor resolves the hook, manager and
 * violation-info methods and rejects any API shape that differs from the one expected. It then
 * builds a dynamic proxy, registers it against the check enum's ALL constant, and keeps the
 * returned identifier for close. The shared active flag controls forwarding: it is cleared on the
 * first capture failure, on failed registration and on close, after which the proxy still answers
 * calls but forwards nothing.
 */
package dev.ralritix.minecraft;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

final class NoCheatPlusAdapter implements AutoCloseable {

    /**
     * Starts true, so callbacks that arrive while addHook is still running, before the constructor
     * returns, are already forwarded.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Guards close so the identifier is removed at most once, even with repeated or concurrent
     * calls.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Method remove;
    /**
     * Identifier returned by addHook; close passes it to the removeHook(Integer) overload.
     */
    private final Integer hookId;

    NoCheatPlusAdapter(Types types, GrimAdapter.Capture capture, Consumer<Throwable> failure)
            throws ReflectiveOperationException {
        var name = types.hook().getMethod("getHookName");
        var version = types.hook().getMethod("getHookVersion");
        var onFailure = types.hook().getMethod("onCheckFailure", types.check(), Player.class, types.info());
        var total = types.info().getMethod("getTotalVl");
        var add = types.manager().getMethod("addHook", types.check(), types.hook());
        var removeObject = types.manager().getMethod("removeHook", types.hook());
        // Kept as a field because close needs the identifier-based overload; removeObject is used
        // only to clean up a failed registration.
        remove = types.manager().getMethod("removeHook", Integer.class);
        // Only register against the exact hook API shape this adapter expects.
        if (!types.hook().isInterface() || !types.stats().isInterface() || !types.last().isInterface()
                || !types.check().isEnum()
                || Arrays.stream(types.hook().getMethods())
                        .filter(method -> Modifier.isAbstract(method.getModifiers())).count() != 3
                || Arrays.stream(types.stats().getMethods())
                        .anyMatch(method -> Modifier.isAbstract(method.getModifiers()))
                || Arrays.stream(types.last().getMethods())
                        .anyMatch(method -> Modifier.isAbstract(method.getModifiers()))
                || name.getReturnType() != String.class
                || version.getReturnType() != String.class
                || onFailure.getReturnType() != boolean.class
                || total.getReturnType() != double.class
                || add.getReturnType() != Integer.class
                || !Modifier.isStatic(add.getModifiers())
                || remove.getReturnType() != types.hook()
                || !Modifier.isStatic(remove.getModifiers())
                || removeObject.getReturnType() != Integer.class
                || !Modifier.isStatic(removeObject.getModifiers()))
            throw new NoSuchMethodException("Unsupported NoCheatPlus observer contract.");
        var all = types.check().getField("ALL").get(null);
        // The proxy also implements stats and last, which the check above proved have no abstract
        // methods, so only the hook's three abstract methods need answers.
        var hook = Proxy.newProxyInstance(
                types.hook().getClassLoader(), new Class<?>[] {types.hook(), types.stats(), types.last()},
                (proxy, method, args) -> {
                    // Object methods are answered locally with identity semantics, so the manager
                    // can store and compare the proxy without reaching the capture path.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "RalriTix observational NoCheatPlus hook";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            default -> null;
                        };
                    }
                    if (method.getName().equals("getHookName")) return "RalriTix";
                    if (method.getName().equals("getHookVersion")) return "1.6.0";
                    // Any other call is treated as onCheckFailure, with args holding the check
                    // constant, the player and the violation info.
                    if (active.get()) {
                        try {
                            var player = (Player) args[1];
                            capture.accept(player.getUniqueId(), player.getName(),
                                    ((Enum<?>) args[0]).name(), (Double) total.invoke(args[2]));
                        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                            // The first failure switches forwarding off for good, so a broken
                            // capture is reported once rather than on every check; exceptions from
                            // the failure callback are swallowed so they never reach the caller.
                            active.set(false);
                            try { failure.accept(error); } catch (RuntimeException | LinkageError ignore) {}
                        }
                    }
                    // The same value is returned whether forwarding is active, skipped or failed.
                    return false;
                });
        Integer registered;
        try {
            registered = (Integer) add.invoke(null, all, hook);
        } catch (ReflectiveOperationException | RuntimeException error) {
            active.set(false);
            // Registration may have partly taken effect, so removal by object is tried before the
            // original error is rethrown.
            try { removeObject.invoke(null, hook); }
            catch (ReflectiveOperationException | RuntimeException ignore) { /* removal is best-effort */ }
            throw error;
        }
        // A null identifier could not be passed to close later, so the hook is removed by object
        // and construction fails.
        if (registered == null) {
            active.set(false);
            try { removeObject.invoke(null, hook); }
            catch (ReflectiveOperationException | RuntimeException ignore) { /* no identifier was issued */ }
            throw new IllegalStateException("NoCheatPlus did not acknowledge hook registration.");
        }
        hookId = registered;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        // Forwarding is switched off before removal, so callbacks still running during removal
        // forward nothing.
        active.set(false);
        try { remove.invoke(null, hookId); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ignore) { /* removal is best-effort */ }
    }

    record Types(Class<?> manager, Class<?> hook, Class<?> check, Class<?> info,
                 Class<?> stats, Class<?> last) {
        /**
         * Classes are loaded without initialization; a ClassNotFoundException here means the
         * loader cannot see NoCheatPlus.
         */
        static Types load(ClassLoader loader) throws ClassNotFoundException {
            var prefix = "fr.neatmonster.nocheatplus.";
            return new Types(
                    Class.forName(prefix + "hooks.NCPHookManager", false, loader),
                    Class.forName(prefix + "hooks.NCPHook", false, loader),
                    Class.forName(prefix + "checks.CheckType", false, loader),
                    Class.forName(prefix + "checks.access.IViolationInfo", false, loader),
                    Class.forName(prefix + "hooks.IStats", false, loader),
                    Class.forName(prefix + "hooks.ILast", false, loader));
        }
    }
}
