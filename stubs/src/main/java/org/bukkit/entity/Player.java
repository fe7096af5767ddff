/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): a player who is online.
 */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

import java.util.UUID;

public class Player extends OfflinePlayer {
    public Player(UUID id, String name) {
        super(id, name);
    }
}
