/*
 * Runs one daemon thread that opens a RedisConnection, pipelines queued Ops to it in batches and
 * hands each Op its replies, reconnecting after a Backoff wait whenever the connection fails.
 * Other threads add Ops with submit or submitNumbered. The queue, its byte total, the sent count,
 * closed and nudged are all guarded by lock, which also carries the wake-ups for the worker and
 * for flush. An Op stays at the head of the queue from being batched until take removes it, so
 * when a connection is lost mid-batch, it goes out again on the next connection unless it was
 * settled or skipped. close stops the thread and returns a Rest, which carry can give to a new
 * worker before that worker's start.
 */
package dev.zenlenix.sync.redis;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.LongFunction;

/**
 * Sends queued commands to Redis over one connection it keeps, opening it again after a wait when it is lost.
 *
 * <p>Reports what happens to the listener — when the connection comes up, when one is lost,
 * and any mistake in handling an answer — through three calls:
 * {@link Listener#up}, {@link Listener#down} and {@link Listener#mistake}.
 *
 * <p>Holds at most {@code maxOps} commands and {@code maxBytes} bytes waiting for their turn to be sent.
 * Past those, {@link #submit} returns false rather than queueing the command.
 */
public final class CommandWorker implements Runnable {

    /** Most ops sent in one batch. */
    private static final int BATCH = 64;

    /** Most bytes taken up by the commands in one batch. */
    private static final int BATCH_BYTES = 256 * 1024;

    /** After this long quiet, knock to check the connection is still alive. */
    private static final long IDLE_PING_MILLIS = 5_000;

    /** What the worker reports to. */
    public interface Listener {
        void up(CommandWorker worker, RedisConnection connection) throws IOException;

        void down(CommandWorker worker, String why, boolean wasUp);

        void mistake(Throwable e);
    }

    private final RedisSettings settings;
    private final String name;
    private final Listener listener;
    private final int maxOps;
    private final long maxBytes;
    private final Object lock = new Object();
    private final Deque<Op> queue = new ArrayDeque<>();
    private final Thread thread;

    /** Bytes still waiting, and the last sequence number handed out. */
    private long queuedBytes;
    /**
     * sequence only grows through submitNumbered and starts from 0 or from what carry set, so on a
     * fresh worker the first numbered op gets 1.
     */
    private long sequence;

    /**
     * How many commands at the head of the queue were already sent on a connection.
     * A cancelled command is dropped only if it is not among them.
     */
    private int sent;
    /**
     * Once true it stays true: submit refuses, and serve and run stop at their next check.
     */
    private boolean closed;
    /**
     * Ends the idle wait in serve early and is cleared each time serve looks at the queue.
     */
    private boolean nudged;
    /**
     * Set through RedisConnection.open's callback so close can shut a socket that is still
     * connecting.
     */
    private volatile Closeable opening;
    private volatile RedisConnection connection;
    /**
     * Read by isUp from other threads; set by goUp and cleared when run loses the connection.
     */
    private volatile boolean up;

    /** Set while Redis refuses work for now; the listener hears up again only once a command goes through. */
    private boolean refused;

    /**
     * The thread is made here but only runs after start, so carry can fill the queue first. As a
     * daemon it does not keep the process alive.
     */
    public CommandWorker(RedisSettings settings, String name, int maxOps, long maxBytes, Listener listener) {
        this.settings = settings;
        this.name = name;
        this.maxOps = maxOps;
        this.maxBytes = maxBytes;
        this.listener = listener;
        thread = new Thread(this, name);
        thread.setDaemon(true);
    }

    /** Takes over what another worker had waiting when it closed, with its sequence. */
    public void carry(Rest rest) {
        // sent is copied as given, so serve treats the first rest.sent carried ops as already
        // sent: it will not drop them on a cancel.
        synchronized (lock) {
            sequence = rest.sequence;
            for (Op op : rest.ops) {
                queue.add(op);
                queuedBytes += op.bytes;
            }
            sent = rest.sent;
        }
    }

    public void start() {
        thread.start();
    }

    /**
     * Queues {@code op}, or returns false if the queue won't take it.
     */
    public boolean submit(Op op) {
        synchronized (lock) {
            return add(op);
        }
    }

    /**
     * Builds an op with the next sequence number in it and queues it,
     * both under one lock so ops are queued in the order of their numbers.
     */
    public boolean submitNumbered(LongFunction<Op> op) {
        synchronized (lock) {
            // The room check comes before op.apply, so a number is taken only when there is room;
            // add can still refuse on the op's own size, and that number then goes unused.
            if (closed || queue.size() >= maxOps || queuedBytes >= maxBytes) {
                return false;
            }
            return add(op.apply(++sequence));
        }
    }

    private boolean add(Op op) {
        // An op bigger than maxBytes is always refused. With maxBytes 1000 and 900 queued, a
        // 200-byte op is refused and a 100-byte one taken.
        if (closed || queue.size() >= maxOps || queuedBytes + op.bytes > maxBytes) {
            return false;
        }
        queue.add(op);
        queuedBytes += op.bytes;
        // Wakes the worker out of its idle wait in serve.
        lock.notifyAll();
        return true;
    }

    public int pending() {
        synchronized (lock) {
            return queue.size();
        }
    }

    public boolean isUp() {
        return up;
    }

    /** Wakes the worker to look at a late command, rather than leaving it to wait out the quiet. */
    public void nudge() {
        synchronized (lock) {
            nudged = true;
            lock.notifyAll();
        }
    }

    /** Closes the connection once it has been busy for more than twice the read timeout, so a lost reply does not leave the queue to wait for it. */
    public void watch() {
        RedisConnection conn = connection;
        // With a read timeout of 2000 ms, a connection busy for more than 4000 ms is closed on the
        // caller's thread.
        if (conn != null && conn.busyMillis() > settings.readTimeoutMillis * 2L) {
            conn.close();
        }
    }

    /** Waits, up to {@code millis}, for everything queued to be taken. True if the queue was empty by the end. */
    public boolean flush(long millis) throws InterruptedException {
        // until is a nanoTime deadline, and each wait is only for what remains, so a wake-up from
        // any notifyAll just rechecks the queue. With millis 0 it returns at once, true only if
        // the queue is already empty.
        long until = System.nanoTime() + millis * 1_000_000L;
        synchronized (lock) {
            while (!queue.isEmpty()) {
                long left = (until - System.nanoTime()) / 1_000_000L;
                if (left <= 0) {
                    return false;
                }
                lock.wait(left);
            }
            return true;
        }
    }

    /** What was still waiting when a worker closed, for another to carry on. */
    public static final class Rest {
        public final List<Op> ops;
        public final int sent;
        public final long sequence;

        public Rest(List<Op> ops, int sent, long sequence) {
            this.ops = ops;
            this.sent = sent;
            this.sequence = sequence;
        }
    }

    /** Stops it, closes the connection and any socket being opened, and hands back what was waiting. */
    public Rest close() {
        Rest rest;
        synchronized (lock) {
            closed = true;
            // sent is capped at the queue size, so the count handed on never claims more ops than
            // the list holds.
            rest = new Rest(new ArrayList<>(queue), Math.min(sent, queue.size()), sequence);
            queue.clear();
            queuedBytes = 0;
            // Wakes the worker and any flush, which then sees an empty queue and returns true.
            lock.notifyAll();
        }
        RedisConnection conn = connection;
        if (conn != null) {
            conn.close();
        }
        Closeable open = opening;
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
                //Already mid-connect; closing the half-open socket is just to let go of it.
            }
        }
        // The notifyAll above wakes a waiting worker. The interrupt reaches it if it is not
        // waiting on the lock, and run treats an InterruptedException as a reason to check closed
        // again.
        thread.interrupt();
        return rest;
    }

    private boolean isClosed() {
        synchronized (lock) {
            return closed;
        }
    }

    @Override
    public void run() {
        Backoff backoff = new Backoff();
        while (!isClosed()) {
            Throwable why;
            try {
                // Each pass opens one connection and serves it until it fails; try-with-resources
                // closes it before the backoff wait.
                try (RedisConnection conn = RedisConnection.open(settings, name, socket -> opening = socket)) {
                    connection = conn;
                    if (!refused) {
                        //After a refusal, the listener hears up again only once a command goes through.
                        goUp(conn);
                    }
                    serve(conn, backoff);
                }
                // serve only returns normally once closed, so the thread ends here.
                return;
            } catch (IOException | InterruptedException e) {
                why = e;
            } catch (Throwable mistake) {
                //Whatever the worker was doing, must not be allowed to stop it holding the queue.
                why = mistake;
                mistake(mistake);
            }
            // wasUp tells the listener whether this loss ended a working connection or a failed
            // attempt to open one.
            boolean wasUp = up;
            up = false;
            connection = null;
            if (isClosed()) {
                return;
            }
            try {
                listener.down(this, describe(settings, why), wasUp);
                synchronized (lock) {
                    // A login failure waits 30000 ms and anything else the doubling wait. closed
                    // is checked each time round, so close's notifyAll ends the wait early.
                    long until = System.nanoTime() + backoff.after(why) * 1_000_000L;
                    for (long left; !closed && (left = (until - System.nanoTime()) / 1_000_000L) > 0; ) {
                        //Waits out the backoff unless closed.
                        lock.wait(left);
                    }
                }
            } catch (InterruptedException ignored) {
                //Interrupted when close() runs; the loop exits at the top.
            } catch (Throwable mistake) {
                //Whatever the listener does with being told, must not be allowed to stop the worker holding the queue.
                mistake(mistake);
            }
        }
    }

    private void mistake(Throwable mistake) {
        try {
            listener.mistake(mistake);
        } catch (Throwable ignored) {
            //A failing listener is ignored.
        }
    }

    /** Marks the worker up and tells the listener. */
    private void goUp(RedisConnection conn) throws IOException {
        // up is set before the listener is told, so if listener.up throws, run catches it with up
        // already true and reports the loss with wasUp true.
        up = true;
        listener.up(this, conn);
    }

    /** Why a connection failed, redacted by the settings. */
    static String describe(RedisSettings settings, Throwable why) {
        // A timeout reads "no answer in time" and an unknown host names settings.host. Anything
        // else uses the message, or the exception's simple class name when there is none, and the
        // result goes through settings.redact either way.
        String message = why.getMessage();
        String kind;
        if (why instanceof SocketTimeoutException) {
            kind = "no answer in time";
        } else if (why instanceof UnknownHostException) {
            kind = "unknown host " + settings.host;
        } else {
            kind = message == null || message.isEmpty() ? why.getClass().getSimpleName() : message;
        }
        return settings.redact(kind);
    }

    /** Sends work until the connection breaks or it is closed. Takes batches out, and settles each op with its answers. */
    private void serve(RedisConnection conn, Backoff backoff) throws IOException, InterruptedException {
        while (true) {
            List<Op> batch = new ArrayList<>();
            List<Op> dropped = new ArrayList<>();
            synchronized (lock) {
                // Waits for work for up to IDLE_PING_MILLIS, 5 s, but also stops for close, a
                // nudge or a refusal, so after a refusal the held ops or a ping go out at once.
                for (long until = System.nanoTime() + IDLE_PING_MILLIS * 1_000_000L, left;
                     queue.isEmpty() && !closed && !nudged && !refused
                         && (left = (until - System.nanoTime()) / 1_000_000L) > 0; ) {
                    lock.wait(left);
                }
                if (closed) {
                    return;
                }
                nudged = false;
                //Ops already sent sit at the head; at counts the kept ones passed so far.
                int size = 0;
                int at = 0;
                for (Iterator<Op> each = queue.iterator(); each.hasNext() && batch.size() < BATCH; ) {
                    Op op = each.next();
                    // at counts only kept ops, while sent drops by one for each sent op removed.
                    // With sent 2 and queue A, B, C where A is skipped, sent becomes 1 and B at 0
                    // still counts as sent.
                    boolean wasSent = at < sent;
                    if (op.skip(wasSent)) {
                        //A dropped op that was sent leaves the sent count too.
                        each.remove();
                        queuedBytes -= op.bytes;
                        if (wasSent) {
                            sent--;
                        }
                        dropped.add(op);
                        continue;
                    }
                    //Past the size allowed to a batch, once one is waiting.
                    if (!batch.isEmpty() && size + op.bytes > BATCH_BYTES) {
                        break;
                    }
                    at++;
                    size += op.bytes;
                    batch.add(op);
                }
                // The batch is the first batch.size() kept ops and they are about to be sent, so
                // sent must cover them. max keeps a larger count from an earlier batch.
                sent = Math.max(sent, batch.size());
                if (queue.isEmpty()) {
                    //Whoever is waiting for the queue to empty gets to hear it.
                    lock.notifyAll();
                }
            }
            for (Op op : dropped) {
                //Outside the lock, so a callback cannot hold it up.
                fail(op, "it was not sent in time");
            }
            if (batch.isEmpty()) {
                // When only dropped ops came out, the loop goes round at once to look again rather
                // than pinging.
                if (dropped.isEmpty()) {
                    //Nothing to send, so knock to check the connection is still alive.
                    Object reply = conn.call(Resp.command("PING"));
                    // A transient error to the ping drops the connection, except MISCONF; MISCONF
                    // and non-transient errors still count as the connection working.
                    if (reply instanceof Resp.RedisError && !reply.toString().startsWith("MISCONF")
                        && transientError(reply.toString())) {
                        throw new IOException(plain(reply.toString()));
                    }
                    // A reply to the ping resets the backoff and, after a refusal, tells the
                    // listener up again.
                    taken(conn, backoff);
                }
                continue;
            }
            List<byte[][]> commands = new ArrayList<>();
            for (Op op : batch) {
                commands.addAll(op.commands);
            }
            List<Object> replies = new ArrayList<>(commands.size());
            try {
                // The catch below counts replies to find how many ops were answered in full, so
                // replies must hold those read before a failure.
                conn.pipeline(commands, replies);
            } catch (IOException e) {
                //The ops whose replies all came back are settled.
                int whole = 0;
                // For ops of 2, 1 and 3 commands and 4 replies, the running totals 2 and 3 fit and
                // 6 does not, so whole is 2.
                for (int all = 0; whole < batch.size() && (all += batch.get(whole).commands.size()) <= replies.size(); whole++) {
                }
                if (whole > 0) {
                    settle(batch.subList(0, whole), replies);
                    taken(conn, backoff);
                }
                //The op whose answer could not be read fails rather than being sent again.
                if (e instanceof Resp.ProtocolException && whole < batch.size()) {
                    Op op = batch.get(whole);
                    if (take(op)) {
                        fail(op, "Redis' answer could not be read: " + e.getMessage());
                    }
                }
                // Rethrowing ends serve, so run closes this connection and waits before opening
                // the next.
                throw e;
            }
            settle(batch, replies);
            taken(conn, backoff);
        }
    }

    /** A command went through, so the backoff resets and a refusal is over. */
    private void taken(RedisConnection conn, Backoff backoff) throws IOException {
        backoff.worked();
        if (refused) {
            refused = false;
            goUp(conn);
        }
    }

    /**
     * Hands each op its replies, or the error Redis returned for it, and takes it off the queue.
     *
     * <p>A transient error on an op that is not optional and comes after the last guarded op that ran
     * stops the batch there: that op and the ones after it stay queued, and the connection is dropped.
     */
    private void settle(List<Op> batch, List<Object> replies) throws IOException {
        // Two passes: the first slices out each op's answers, finds its error and marks the last
        // guarded op that ran; the second settles or holds each op.
        String[] errors = new String[batch.size()];
        List<List<Object>> answers = new ArrayList<>();
        int at = 0;
        int lastDone = -1;
        for (int i = 0; i < batch.size(); i++) {
            Op op = batch.get(i);
            // Each op takes the next op.commands.size() replies in order, so replies must hold one
            // answer per command of the batch.
            answers.add(new ArrayList<>(replies.subList(at, at + op.commands.size())));
            at += op.commands.size();
            errors[i] = error(answers.get(i));
            //Ops up to a guarded one that ran are settled rather than sent again.
            if (op.guarded && (errors[i] == null || !transientError(errors[i]))) {
                lastDone = i;
            }
        }

        String later = null;
        for (int i = 0; i < batch.size(); i++) {
            Op op = batch.get(i);
            //Ops after a refusal stay queued.
            if (later != null) {
                continue;
            } else if (errors[i] != null && !op.optional && transientError(errors[i]) && i > lastDone) {
                //Redis refused this one for now; it and the rest stay queued.
                later = plain(errors[i]);
            } else if (take(op)) {
                if (errors[i] != null) {
                    fail(op, settings.redact(plain(errors[i])));
                } else {
                    try {
                        op.done.done(answers.get(i));
                    } catch (Throwable mistake) {
                        //A callback that throws must not throw out of here: doing so would abandon the rest of the batch, leaving commands still in the queue that were actually answered, to be run against Redis a second time.
                        mistake(mistake);
                        fail(op, "its answer made no sense");
                    }
                }
            }
        }
        if (later != null) {
            //Reconnect, and say up again only once a command goes through.
            refused = true;
            throw new IOException("Redis refuses it for now: " + later);
        }
    }

    /**
     * Takes {@code op} off the queue once it has been settled; false if it was already gone.
     */
    private boolean take(Op op) {
        boolean there;
        synchronized (lock) {
            // Op keeps Object's equals, so this removes this exact op. It is false when close
            // cleared the queue first, and then no callback runs.
            there = queue.remove(op);
            if (there) {
                queuedBytes -= op.bytes;
                //One of the commands counted as sent has gone, so the head count moves with it.
                sent = Math.max(0, sent - 1);
            }
            if (queue.isEmpty()) {
                //Whoever is waiting for the queue to empty gets to hear it.
                lock.notifyAll();
            }
        }
        return there;
    }

    private void fail(Op op, String why) {
        try {
            // An exception from failed goes to the listener rather than out of serve.
            op.done.failed(why);
        } catch (Throwable mistake) {
            mistake(mistake);
        }
    }

    /**
     * The first RedisError among an op's replies stands for the whole op, even if its other
     * commands succeeded.
     */
    private static String error(List<Object> replies) {
        for (Object reply : replies) {
            if (reply instanceof Resp.RedisError) {
                return reply.toString();
            }
        }
        return null;
    }

    /**
     * Just the Redis error text, not the wrapper a script puts it in.
     *
     * <p>A script that errors comes back saying the script did, naming itself and a line,
     * so the error itself is not found until that is taken off.
     * Taken off again when the wrapper was kept as well.
     */
    static String plain(String error) {
        // Example: "ERR Error running script ...: @user_script:3: -BUSY x" becomes "-BUSY x" after
        // the cut, then "BUSY x" once the leading dash goes.
        if (!error.startsWith("ERR Error running script")) {
            return error;
        }
        //Each "@user_script:<line>: " prefix is cut off in turn.
        String rest = error;
        for (int at; (at = rest.indexOf("@user_script:")) >= 0; ) {
            int colon = rest.indexOf(": ", at + "@user_script:".length() + 1);
            // With no ": " after a marker, the text is returned whole.
            if (colon < 0) {
                return error;
            }
            rest = rest.substring(colon + 2);
        }
        return rest.startsWith("-") ? rest.substring(1) : rest;
    }

    /** Whether the error is one Redis may stop giving on its own, such as while it is loading or not taking writes. */
    static boolean transientError(String error) {
        String plain = plain(error);
        int space = plain.indexOf(' ');
        // Only the first word counts: "READONLY You can't write" matches, while "ERR READONLY"
        // does not.
        switch (space < 0 ? plain : plain.substring(0, space)) {
            case "LOADING":
            case "BUSY":
            case "MASTERDOWN":
            case "TRYAGAIN":
            case "READONLY":
            case "CLUSTERDOWN":
            case "NOREPLICAS":
            case "MISCONF":
            case "OOM":
            case "NOAUTH":
                return true;
            default:
                return false;
        }
    }
}
