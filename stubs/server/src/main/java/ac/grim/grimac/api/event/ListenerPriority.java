// Stand-in for Grim's listener priorities: subscribers run from the lowest value up, MONITOR last.
package ac.grim.grimac.api.event;

public final class ListenerPriority {
    public static final int MONITOR = 100;

    private ListenerPriority() {}
}
