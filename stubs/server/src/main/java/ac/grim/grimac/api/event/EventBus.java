// Stand-in for Grim's event bus: hands out the typed channel of an event; the stand-in has the flag channel only.
package ac.grim.grimac.api.event;

import ac.grim.grimac.api.event.events.FlagEvent;

public class EventBus {
    private final FlagEvent.Channel flags = new FlagEvent.Channel();

    public FlagEvent.Channel get(Class<?> event) {
        if (event != FlagEvent.class) throw new IllegalArgumentException("No channel for " + event.getName());
        return flags;
    }
}
