// Stand-in for the Paper API: a player's profile, a UUID and a name, equal by UUID.
package com.destroystokyo.paper.profile;

import java.util.Objects;
import java.util.UUID;

public final class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }

    @Override public boolean equals(Object other) { return other instanceof PlayerProfile profile && Objects.equals(id, profile.id); }
    @Override public int hashCode() { return Objects.hashCode(id); }
}
