// Stand-in for Grim's view of a flagged player.
package ac.grim.grimac.api;

import java.util.UUID;

public class GrimUser {
    private final UUID id;
    private final String name;

    public GrimUser(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
}
