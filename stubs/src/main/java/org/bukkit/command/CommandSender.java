/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): whoever runs a command.
 */
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
