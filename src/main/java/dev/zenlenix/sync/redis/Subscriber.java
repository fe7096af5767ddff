/*
 * Runs a daemon thread that opens a RedisConnection, subscribes to one channel and passes each
 * published payload to the Listener until close is called. run loops over connect, subscribe and
 * listen, reports every end through Listener.down, and sleeps for a Backoff pause before retrying.
 * close, watch and isUp are called from other threads. They act through the volatile fields
 * closed, opening, connection and up, which run keeps current.
 */
package dev.zenlenix.sync.redis;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * A connection to Redis that subscribes to a channel and hands every message
 * to the listener, reconnecting with a backoff whenever the connection fails.
 *
 * <p>{@link #close} closes the active connection, or the socket of an attempt
 * that is still connecting, and interrupts the thread.</p>
 */
public final class Subscriber implements Runnable {

    public interface Listener {
        /** Connected, identified and subscribed. */
        void up();

        /**
         * A message arrived. A runtime exception thrown here is passed to
         * {@link #mistake} and the subscriber keeps listening.
         */
        void message(byte[] payload);

        /** The connection is gone; a retry follows after a pause. */
        void down(String why, boolean wasActive);

        /** An unexpected failure caught on the subscriber thread. */
        void mistake(Throwable mistake);
    }

    private final RedisSettings settings;
    private final String name;
    private final String channel;
    private final Listener listener;
    private final Thread thread;

    private volatile boolean closed;
    /**
     * The plain socket of the attempt in progress, set by the Opening hook, so close can cut short
     * a connect or handshake before connection is assigned.
     */
    private volatile Closeable opening;
    private volatile RedisConnection connection;
    private volatile boolean up;

    public Subscriber(final RedisSettings settings, final String name, final String channel, final Listener listener) {
        this.settings = settings;
        this.name = name;
        this.channel = channel;
        this.listener = listener;
        this.thread = new Thread(this, name);
        this.thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    /** Whether it is connected right now. */
    public boolean isUp() {
        return up;
    }

    /**
     * Asks the thread to stop: closes the active connection or the socket being
     * opened and interrupts the thread. Does not wait for it to end.
     */
    public void close() {
        // closed is set first, so once the close or interrupt below wakes the thread, run sees it
        // and returns instead of reconnecting.
        closed = true;
        final RedisConnection c = connection;
        if (c != null) {
            c.close();
        }
        final Closeable o = opening;
        if (o != null) {
            try {
                o.close();
            } catch (final IOException ignored) {
            }
        }
        thread.interrupt();
    }

    /**
     * Closes the connection if a write on it has been busy for more than twice
     * the read timeout, so the thread reconnects.
     */
    public void watch() {
        final RedisConnection c = connection;
        // The limit is computed as a long so a large read timeout cannot overflow. With a 30,000
        // ms read timeout, a write stuck past 60,000 ms closes the connection, and the failed
        // write makes run reconnect.
        if (c != null && c.busyMillis() > settings.readTimeoutMillis * 2L) {
            c.close();
        }
    }

    @Override
    public void run() {
        final Backoff backoff = new Backoff();
        while (!closed) {
            boolean active = false;
            Throwable why;
            try {
                // The hook runs inside open before the connect, so opening is set before any wait
                // begins.
                try (final RedisConnection c = RedisConnection.open(settings, name, socket -> opening = socket)) {
                    connection = c;
                    c.send(Resp.command("SUBSCRIBE", channel));
                    // The first reply must be the subscribe confirmation; an error reply ends this
                    // attempt as an IOException.
                    final Object confirmed = c.next();
                    if (confirmed instanceof Resp.RedisError) {
                        throw new IOException("Redis refused to let this server listen (" + confirmed + ")");
                    }
                    up = true;
                    active = true;
                    // The backoff is told the connection worked only once it is subscribed, so an
                    // attempt that fails during login or subscribe does not reset it.
                    backoff.worked();
                    listener.up();
                    listen(c);
                }
                // listen returns normally only after closed is set, so a normal end leaves the
                // thread, after the connection is closed.
                return;
            } catch (final IOException e) {
                why = e;
            } catch (final Throwable e) {
                why = e;
                // Anything other than an IOException is also passed to Listener.mistake, before
                // the usual down report and retry.
                mistake(e);
            } finally {
                up = false;
                // Cleared on every exit, so isUp, watch and close never act on a finished
                // connection.
                connection = null;
            }
            if (closed) {
                return;
            }
            try {
                listener.down(CommandWorker.describe(settings, why), active);
                // close interrupts this pause; the loop condition then sees closed and stops.
                Thread.sleep(backoff.after(why));
            } catch (final InterruptedException stop) {
                // the loop condition decides whether to go on
            } catch (final Throwable mistake) {
                mistake(mistake);
            }
        }
    }

    /** Reports a failure to the listener, ignoring anything the listener throws. */
    private void mistake(final Throwable e) {
        try {
            listener.mistake(e);
        } catch (final Throwable ignored) {
        }
    }

    private void listen(final RedisConnection c) throws IOException {
        // a silent read that times out earns a PING; a second timeout with the
        // PING unanswered, or a timeout in the middle of a reply, ends the connection
        boolean asked = false;
        // Example: with a 30,000 ms read timeout each read waits at most 10,000 ms, so a silent
        // server is pinged after 10 s and dropped after 20 s.
        c.readTimeout(Math.min(10_000, settings.readTimeoutMillis));

        while (!closed) {
            final Object frame;
            try {
                frame = c.next();
            } catch (final SocketTimeoutException silent) {
                // A timeout inside a partly read reply leaves the stream at an unknown position,
                // so the connection is given up rather than pinged.
                if (asked || c.insideReply()) {
                    throw silent;
                }
                asked = true;
                c.send(Resp.command("PING"));
                continue;
            }
            // Any frame, the reply to the PING included, proves the connection is alive and clears
            // the flag.
            asked = false;

            // Published messages arrive as three-element lists; other frames are skipped, except
            // an error reply, which ends the connection.
            if (!(frame instanceof List) || ((List<?>) frame).size() != 3) {
                if (frame instanceof Resp.RedisError) {
                    throw new IOException(frame.toString());
                }
                continue;
            }

            final List<?> parts = (List<?>) frame;
            if (!"message".equals(Resp.text(parts.get(0)))) {
                continue;
            }

            // A nil payload, or one that is not a bulk text, is skipped.
            if (!(parts.get(2) instanceof byte[])) {
                continue;
            }
            try {
                listener.message((byte[]) parts.get(2));
            } catch (final RuntimeException e) {
                mistake(e);
            }
        }
    }
}
