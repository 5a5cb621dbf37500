// Stand-in for Grim's API: wraps a plug-in as a GrimPlugin and holds the event bus.
package ac.grim.grimac.api;

import ac.grim.grimac.api.event.EventBus;
import ac.grim.grimac.api.plugin.GrimPlugin;

public class GrimAbstractAPI {
    private final EventBus eventBus = new EventBus();

    public GrimPlugin getGrimPlugin(Object plugin) { return new GrimPlugin(plugin); }
    public EventBus getEventBus() { return eventBus; }
}
