// Stand-in for Grim's API provider: gives the API once the Grim stand-in plug-in is enabled, null before.
package ac.grim.grimac.api;

public final class GrimAPIProvider {
    private static volatile GrimAbstractAPI api;

    private GrimAPIProvider() {}

    public static GrimAbstractAPI get() { return api; }
    public static void init(GrimAbstractAPI value) { api = value; }
}
