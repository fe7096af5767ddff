/*
 * Holds one queued action's commands and its Done callback, with a rough byte size that the
 * worker's queue limits count in. It also holds the flags the worker reads when it batches and
 * settles: guarded, optional, a stale time and a cancelled mark, which skip turns into a drop
 * decision. Ops are compared by identity, and CommandWorker's take relies on that to remove
 * exactly this one.
 */
package dev.zenlenix.sync.redis;

import java.util.Collections;
import java.util.List;

/**
 * One action queued for a {@link CommandWorker} until there is a connection to send it on,
 * carrying any number of Redis commands, and how its answers are returned.
 * A plain command is an action with one command.
 *
 * <p>A {@code guarded} action is one that, once it has run, is settled rather than sent again,
 * together with the actions before it in its batch, even when a later one is refused for now.
 */
public final class Op {

    /** Called with everything Redis answered for the commands one action gave. */
    public interface Done {
        void done(List<Object> answers);

        void failed(String why);
    }

    /** Every command to run. A single plain command is a one-element list. */
    final List<byte[][]> commands;

    /** Guard against running a second time, see the class description. */
    final boolean guarded;

    /** A transient refusal fails it rather than holding it and the rest of its batch for another try. */
    final boolean optional;

    /** Roughly how big the commands are, for the worker's own limit on what it waits on. */
    final int bytes;

    final Done done;

    /** The time after which it is no longer worth doing, as a {@link System#nanoTime} stamp with its low bit set so 0 can mean there is none. */
    final long staleAt;

    /** Set when the command was given up on; it is then not sent unless it already was. */
    private volatile boolean cancelled;

    /** @param staleAfterMillis how long the action is worth holding before it is too late to do, or 0 or less for no limit. */
    public Op(List<byte[][]> commands, boolean guarded, long staleAfterMillis, Done done) {
        this(commands, guarded, false, staleAfterMillis, done);
    }

    private Op(List<byte[][]> commands, boolean guarded, boolean optional, long staleAfterMillis, Done done) {
        this.optional = optional;
        this.commands = commands;
        this.guarded = guarded;
        this.done = done;
        // The | 1 keeps a real deadline from being 0 even if nanoTime plus the wait lands there,
        // moving it by at most 1 ns.
        this.staleAt = staleAfterMillis <= 0 ? 0 : (System.nanoTime() + staleAfterMillis * 1_000_000L) | 1;
        // One command with parts of 3 and 5 bytes counts 64 + 19 + 21 = 104.
        int size = 64;
        for (byte[][] command : commands) {
            for (byte[] part : command) {
                size += part.length + 16;
            }
        }
        this.bytes = size;
    }

    /** A single command, no guarding needed; the common case. */
    public static Op of(byte[][] command, Done done) {
        return new Op(Collections.singletonList(command), false, 0, done);
    }

    /**
     * One it is all right not to do: it fails rather than waiting for another try when Redis refuses it for now,
     * and is dropped once stale.
     */
    public static Op optional(List<byte[][]> commands, long staleAfterMillis, Done done) {
        return new Op(commands, false, true, staleAfterMillis, done);
    }

    /**
     * Stops this being sent, unless it already was.
     */
    public void cancel() {
        // volatile because cancel runs on the caller's thread while skip runs on the worker's.
        this.cancelled = true;
    }

    /**
     * Tells whoever queued the command that it was not done.
     */
    public void giveUp(String why) {
        // Calls failed on the caller's thread and does not take the op off any queue.
        done.failed(why);
    }

    /**
     * Whether to drop the command from the queue: cancelled before it was sent, or stale.
     */
    boolean skip(boolean sent) {
        // The stale test subtracts rather than compares, so it holds across nanoTime wrapping; a
        // stale op is dropped even if it was already sent.
        return (cancelled && !sent)
            || (staleAt != 0 && System.nanoTime() - staleAt > 0);
    }
}
