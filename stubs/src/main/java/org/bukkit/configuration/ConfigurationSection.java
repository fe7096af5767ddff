/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): settings read by dotted path.
 */
package org.bukkit.configuration;

public interface ConfigurationSection {
    /** The value at a path such as redis.host, or null. */
    Object get(String path);

    /** The value at a path when it is true or false, else the default. */
    boolean getBoolean(String path, boolean otherwise);
}
