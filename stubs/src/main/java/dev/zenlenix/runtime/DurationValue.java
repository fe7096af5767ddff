/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): a
 * length of time in a script.
 */
package dev.zenlenix.runtime;

/** A length of time, such as 30 seconds. */
public final class DurationValue {
    public final long millis;

    public DurationValue(long millis) {
        this.millis = millis;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DurationValue && ((DurationValue) other).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        long[] sizes = {86_400_000, 3_600_000, 60_000, 1_000};
        String[] names = {"day", "hour", "minute", "second"};
        for (int i = 0; i < sizes.length; i++) {
            if (millis != 0 && millis % sizes[i] == 0) {
                long n = millis / sizes[i];
                return n + " " + names[i] + (n == 1 ? "" : "s");
            }
        }
        return millis + " ms";
    }
}
