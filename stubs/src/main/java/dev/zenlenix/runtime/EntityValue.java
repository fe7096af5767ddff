/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): a
 * player or another entity in a script.
 */
package dev.zenlenix.runtime;

import java.util.UUID;

/** An entity; its text is its name. */
public final class EntityValue {
    public final UUID id;
    private final boolean player;
    private final String name;

    public EntityValue(UUID id, boolean player, String name) {
        this.id = id;
        this.player = player;
        this.name = name;
    }

    public boolean isPlayer() {
        return player;
    }

    @Override
    public String toString() {
        return name;
    }
}
