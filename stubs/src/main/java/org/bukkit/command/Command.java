/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): a command that plugin.yml names.
 */
package org.bukkit.command;

public class Command {
}
