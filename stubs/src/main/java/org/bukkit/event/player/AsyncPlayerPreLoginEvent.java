/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): a player is logging in; heard off the main thread, before the join.
 */
package org.bukkit.event.player;

import org.bukkit.event.Event;

import java.util.UUID;

public class AsyncPlayerPreLoginEvent extends Event {
    private final UUID id;

    public AsyncPlayerPreLoginEvent(UUID id) {
        this.id = id;
    }

    public UUID getUniqueId() {
        return id;
    }
}
