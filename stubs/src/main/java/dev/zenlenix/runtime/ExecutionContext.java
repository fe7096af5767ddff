/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): one
 * running script, its variables, its player and what is left of it.
 */
package dev.zenlenix.runtime;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/** One script as it runs. */
public final class ExecutionContext {
    /** One step of a script still to run. */
    public interface Frame {
        void run(ExecutionContext ctx);
    }

    /** Where a script runs: the server's main thread and its console. */
    public interface Host {
        /** Runs the work on the main thread after so many ticks. */
        void runLater(long ticks, Runnable work);

        /** Shows a line to whoever ran the script. */
        void print(String line);
    }

    /** What is left of the script, the next step first. */
    public Deque<Frame> frames = new ArrayDeque<>();
    /** Set by a step that waits; the rest runs once the script is resumed. */
    public boolean suspended;
    /** Set by a step that started work off the main thread. */
    public boolean asyncStarted;
    public final Host host;
    /** The script's variables, by lower-case name. */
    public final Map<String, Object> variables;
    /** The player who runs the script, or null. */
    public final EntityValue player;

    public ExecutionContext(Host host, Map<String, Object> variables, EntityValue player) {
        this.host = host;
        this.variables = variables;
        this.player = player;
    }
}
