/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): a class whose @EventHandler methods hear events.
 */
package org.bukkit.event;

public interface Listener {
}
