/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): a
 * stack of items.
 */
package dev.zenlenix.runtime;

/** A stack of items of one material. */
public record ItemValue(String material, int amount) {
}
