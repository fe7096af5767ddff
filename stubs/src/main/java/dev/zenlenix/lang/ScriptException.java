/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): the
 * error a script line fails with.
 */
package dev.zenlenix.lang;

/** A line of a script that cannot be read or run; its message is shown to whoever ran it. */
public class ScriptException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ScriptException(String message) {
        super(message);
    }
}
