/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): the
 * parsed pieces of a script and the loop that runs a script's frames.
 */
package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

import java.util.Deque;

/** Parsed pieces of a script. */
public final class Node {
    private Node() {
    }

    /** Something that gives a value when the line runs. */
    public interface Expression {
        Object eval(ExecutionContext ctx);
    }

    /** Something that is done when the line runs. */
    public interface Statement {
        void execute(ExecutionContext ctx);
    }

    /** Somewhere a value can be put, such as a variable. */
    public interface Target {
        void set(ExecutionContext ctx, Object value);
    }

    /** Goes on with a script that waited: these frames are what is left of it. */
    public static void resume(ExecutionContext ctx, Deque<ExecutionContext.Frame> frames) {
        ctx.frames = frames;
        ctx.suspended = false;
        run(ctx);
    }

    /** Runs frames until none is left or one leaves the script waiting; an error ends the script. */
    static void run(ExecutionContext ctx) {
        while (!ctx.suspended && !ctx.frames.isEmpty()) {
            ExecutionContext.Frame frame = ctx.frames.pop();
            try {
                frame.run(ctx);
            } catch (ScriptException e) {
                ctx.host.print("Error: " + e.getMessage());
                ctx.frames.clear();
                ctx.suspended = false;
            }
        }
    }
}
