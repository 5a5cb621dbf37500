/*
 * Hooks an observing handler into Grim's flag event channel through reflection and forwards each
 * flag's player UUID, name, check name and violation level to a Capture callback. Types.load finds
 * the API classes. The constructor checks every method and field signature it will use, gets the
 * channel from the API's event bus, builds a dynamic proxy for the handler interface, and only
 * then subscribes it at MONITOR priority. The proxy, the constructor and close() share the active
 * flag: once it is false, flags pass through untouched, and close() unsubscribes the proxy.
 */
package dev.ralritix.minecraft;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class GrimAdapter implements AutoCloseable {
    /**
     * Receives one flag; violations is the check's double level, boxed.
     */
    interface Capture { void accept(UUID uuid, String username, String check, Double violations); }

    record Types(Class<?> provider, Class<?> api, Class<?> bus, Class<?> plugin,
                 Class<?> event, Class<?> channel, Class<?> handler, Class<?> user,
                 Class<?> check, Class<?> priority) {
        /**
         * Loads the classes without initializing them; a missing class throws
         * ClassNotFoundException before anything else is touched.
         */
        static Types load(ClassLoader loader) throws ClassNotFoundException {
            String prefix = "ac.grim.grimac.api.";
            return new Types(
                    Class.forName(prefix + "GrimAPIProvider", false, loader),
                    Class.forName(prefix + "GrimAbstractAPI", false, loader),
                    Class.forName(prefix + "event.EventBus", false, loader),
                    Class.forName(prefix + "plugin.GrimPlugin", false, loader),
                    Class.forName(prefix + "event.events.FlagEvent", false, loader),
                    Class.forName(prefix + "event.events.FlagEvent$Channel", false, loader),
                    Class.forName(prefix + "event.events.FlagEvent$SupplierHandler", false, loader),
                    Class.forName(prefix + "GrimUser", false, loader),
                    Class.forName(prefix + "AbstractCheck", false, loader),
                    Class.forName(prefix + "event.ListenerPriority", false, loader));
        }
    }

    /**
     * Cleared on close, on a failed registration and after the first capture failure; flags that
     * arrive while it is false are not captured.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Guards close() so unsubscribe runs at most once.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Object channel;
    private final Object handler;
    private final Method unsubscribe;

    GrimAdapter(Object plugin, Types types, Capture capture, Consumer<Throwable> failure)
            throws ReflectiveOperationException {
        Method getApi = types.provider().getMethod("get");
        Method getGrimPlugin = types.api().getMethod("getGrimPlugin", Object.class);
        Method getEventBus = types.api().getMethod("getEventBus");
        Method getChannel = types.bus().getMethod("get", Class.class);
        Method subscribe = types.channel().getMethod("onFlagSupplier",
                types.plugin(), types.handler(), int.class, boolean.class);
        this.unsubscribe = types.channel().getMethod("unsubscribe", Object.class);
        Method onFlag = types.handler().getMethod("onFlag", types.user(), types.check(),
                Supplier.class, boolean.class);
        Method getUniqueId = types.user().getMethod("getUniqueId");
        Method getName = types.user().getMethod("getName");
        Method getCheckName = types.check().getMethod("getCheckName");
        Method getViolations = types.check().getMethod("getViolations");
        Field monitorField = types.priority().getField("MONITOR");
        // Every resolved member is checked before anything is invoked; the handler must be an
        // interface with exactly one abstract public method, so the proxy has only onFlag to
        // answer.
        if (!Modifier.isStatic(getApi.getModifiers()) || getApi.getReturnType() != types.api()
                || getGrimPlugin.getReturnType() != types.plugin()
                || getEventBus.getReturnType() != types.bus()
                || !types.handler().isInterface() || onFlag.getReturnType() != boolean.class
                || getUniqueId.getReturnType() != UUID.class
                || getName.getReturnType() != String.class
                || getCheckName.getReturnType() != String.class
                || getViolations.getReturnType() != double.class
                || subscribe.getReturnType() != void.class
                || unsubscribe.getReturnType() != void.class
                || Arrays.stream(types.handler().getMethods()).filter(method ->
                Modifier.isAbstract(method.getModifiers())).count() != 1
                || monitorField.getType() != int.class
                || !Modifier.isStatic(monitorField.getModifiers())) {
            throw new NoSuchMethodException("Unsupported Grim typed API contract.");
        }
        // get is static, so it is invoked with a null receiver; a null result means the Grim API
        // is not available yet.
        Object api = getApi.invoke(null);
        if (api == null) {
            throw new IllegalStateException("Grim API is not ready.");
        }
        // Passes the caller's plugin object to getGrimPlugin; construction fails if that result or
        // the channel is not of the expected type.
        Object grimPlugin = getGrimPlugin.invoke(api, plugin);
        Object eventBus = getEventBus.invoke(api);
        this.channel = getChannel.invoke(eventBus, types.event());
        if (!types.channel().isInstance(channel) || !types.plugin().isInstance(grimPlugin)) {
            throw new NoSuchMethodException("Unsupported Grim channel instance.");
        }

        this.handler = Proxy.newProxyInstance(types.handler().getClassLoader(),
                new Class<?>[]{types.handler()}, (proxy, method, arguments) -> {
                    // Object methods are answered locally with identity semantics for equals and
                    // hashCode; every other call is treated as onFlag.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "RalriTix observational Grim handler";
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == arguments[0];
                            default -> null;
                        };
                    }
                    // Pass Grim's cancellation state through unchanged.
                    boolean cancel = arguments != null && arguments.length == 4
                            && Boolean.TRUE.equals(arguments[3]);
                    // The fourth onFlag argument is the cancel state passed in, and it is returned
                    // as received, so true skips capture and false stays false.
                    if (!active.get() || cancel) {
                        return cancel;
                    }
                    try {
                        // Reads the user and check through the verified getters; getViolations
                        // returns a primitive double, which invoke boxes to Double.
                        capture.accept((UUID) getUniqueId.invoke(arguments[0]),
                                (String) getName.invoke(arguments[0]),
                                (String) getCheckName.invoke(arguments[1]),
                                (Double) getViolations.invoke(arguments[1]));
                    } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                        // The first failure disables the handler permanently, so a broken contract
                        // is reported once instead of on every flag.
                        active.set(false);
                        try {
                            // The failure callback runs on whichever thread delivered the flag,
                            // and anything it throws is swallowed.
                            failure.accept(error);
                        } catch (RuntimeException | LinkageError ignored) {
                            // Failure reporting is best effort.
                        }
                    }
                    return cancel;
                });
        try {
            // Register only after every signature has been verified.
            subscribe.invoke(channel, grimPlugin, handler, monitorField.getInt(null), true);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // On a registration failure the handler is deactivated and an unsubscribe is attempted
            // in case it was partly registered, then the original error is rethrown.
            active.set(false);
            try {
                unsubscribe.invoke(channel, handler);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // Keep the original registration error.
            }
            throw error;
        }
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Deactivates before unsubscribing so flags delivered during or after removal are not
        // captured.
        active.set(false);
        try {
            unsubscribe.invoke(channel, handler);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            // Cleanup is best effort.
        }
    }
}
