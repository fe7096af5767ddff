/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): something that happened on the server.
 */
package org.bukkit.event;

public abstract class Event {
}
