/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): a
 * place in a world.
 */
package dev.zenlenix.runtime;

/** A place in a world. */
public record LocationValue(String world, double x, double y, double z, double yaw, double pitch) {
}
