/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): a
 * moment in time.
 */
package dev.zenlenix.runtime;

/** A moment, in milliseconds since 1970 (UTC). */
public record DateValue(long millis) {
}
