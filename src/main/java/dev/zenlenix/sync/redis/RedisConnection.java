/*
 * Opens and drives one Redis connection over a plain or TLS socket. open builds the socket and
 * hands it to the Opening hook before connecting, then layers TLS through secure. It then uses
 * call to log in, to select the database or ping it, and to set the client name, and it closes the
 * socket if any step fails. After that, call and pipeline write commands and read their replies in
 * order through a Resp.Reader, while send and next split writing from reading for a thread that
 * only listens. busySince is shared with busyMillis so another thread can see how long a write has
 * been stuck.
 */
package dev.zenlenix.sync.redis;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * One connection to Redis: a socket wrapped in the configured TLS, the login,
 * the database choice, and the naming of the client.
 *
 * <p>Writing a single command with {@link #send} is locked; reading replies is
 * not. A {@link LoginException} means the configuration was refused; an
 * ordinary {@link IOException} means Redis could not be reached or the
 * connection broke.</p>
 */
public final class RedisConnection implements Closeable {

    /** A refused login or database: corrected only by changing config.yml. */
    public static final class LoginException extends IOException {
        private static final long serialVersionUID = 1L;

        LoginException(String message) {
            super(message);
        }
    }

    /** A hook that receives the plain socket before anything else waits on it, so closing it ends the handshake, the login, the read. */
    public interface Opening {
        void socket(Closeable socket);
    }

    /**
     * The plain socket, kept even under TLS: timeouts and closing act on it, and closing it also
     * ends the TLS layer, which reads and writes through it.
     */
    private final Socket socket;
    private final OutputStream out;
    private final Resp.Reader in;

    /**
     * {@link System#nanoTime()} (with its lowest bit set) when a send or pipeline
     * started, or 0 when none is running.
     */
    private volatile long busySince;

    /** Connects, secures, logs in, and names the client: a usable connection or an exception that closes the socket on the way out. */
    public static RedisConnection open(final RedisSettings settings, final String name, final Opening opening)
            throws IOException {
        final Socket raw = new Socket();
        boolean done = false;
        try {
            // The hook gets the socket before connect, so closing it from another thread can cut
            // short a connect that would otherwise wait up to connectTimeoutMillis.
            opening.socket(raw);
            raw.setTcpNoDelay(true);
            raw.setKeepAlive(true);
            raw.connect(new InetSocketAddress(settings.host, settings.port), settings.connectTimeoutMillis);
            // The read timeout is set before the handshake, so a silent server also fails the TLS
            // handshake and the login replies instead of leaving them blocked.
            raw.setSoTimeout(settings.readTimeoutMillis);
            final Socket used = settings.tls ? secure(raw, settings) : raw;
            // The constructor takes both sockets: the streams come from the used one, while the
            // plain one is kept for timeouts and close.
            final RedisConnection c = new RedisConnection(raw, used, settings.maxReplyBytes);
            if (settings.hasPassword()) {
                // With no username the one-argument AUTH form is sent; otherwise the username and
                // password go together.
                final Object reply = settings.username.isEmpty() ? c.call(Resp.command("AUTH", settings.password))
                        : c.call(Resp.command("AUTH", settings.username, settings.password));
                if (reply instanceof Resp.RedisError) {
                    // Only the first word of the error reply, its code such as WRONGPASS, goes
                    // into the message, so the rest of the server's text is left out.
                    throw new LoginException("Redis refused the login ("
                            + reply.toString().split(" ", 2)[0] + "): check redis.username and redis.password in config.yml");
                }
            }
            // database 0 needs no SELECT: a PING checks the connection instead
            final Object selected = c.call(settings.database == 0 ? Resp.command("PING")
                    : Resp.command("SELECT", settings.database));
            // A MISCONF error is let through, so the connection still opens; any other error reply
            // leads to one of the three outcomes below.
            if (selected instanceof Resp.RedisError && !selected.toString().startsWith("MISCONF")) {
                // The reply text is redacted before it can reach an exception message, in case it
                // contains the password.
                final String why = settings.redact(selected.toString());
                if (why.startsWith("NOAUTH")) {
                    throw new LoginException("Redis wants a password: set redis.password in config.yml");
                }
                // An error that CommandWorker.transientError accepts becomes a plain IOException,
                // which the class contract treats as a connection failure rather than a refused
                // configuration.
                if (CommandWorker.transientError(why)) {
                    throw new IOException(why);
                }
                throw new LoginException(
                        "Redis refused database " + settings.database + " (" + why + ")");
            }
            // The reply to CLIENT SETNAME is not examined, so the connection is returned whatever
            // it says.
            c.call(Resp.command("CLIENT", "SETNAME", name));
            done = true;
            return c;
        } finally {
            // done is set only just before the return, so every exception, LoginException
            // included, closes the socket here; a failure from close itself is dropped so the
            // original exception propagates.
            if (!done) {
                try {
                    raw.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    private RedisConnection(final Socket raw, final Socket used, final int maxReply) throws IOException {
        this.socket = raw;
        // 16 KiB buffers let a pipeline's commands leave in one flush and let replies be parsed
        // from memory rather than byte by byte from the socket.
        this.out = new BufferedOutputStream(used.getOutputStream(), 16384);
        this.in = new Resp.Reader(new BufferedInputStream(used.getInputStream(), 16384), maxReply);
    }

    private static Socket secure(final Socket raw, final RedisSettings settings) throws IOException {
        try {
            final SSLSocketFactory factory;
            if (settings.caFile == null) {
                // a public CA: the endpoint name is checked below
                factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            } else {
                // a private CA: trusted only for this connection
                final KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null creates an empty key store, which then holds only the
                // certificates from caFile.
                trust.load(null, null);
                try (InputStream file = new FileInputStream(settings.caFile)) {
                    int n = 0;
                    for (final Certificate certificate
                            : CertificateFactory.getInstance("X.509").generateCertificates(file)) {
                        // Every certificate in the file, a bundle included, gets its own alias
                        // (ca0, ca1 and so on), so all of them are trusted.
                        trust.setCertificateEntry("ca" + n++, certificate);
                    }
                }
                final TrustManagerFactory managers = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                managers.init(trust);
                final SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, managers.getTrustManagers(), null);
                factory = context.getSocketFactory();
            }
            // The TLS socket is layered over the already connected plain socket with autoClose
            // true, so closing the TLS socket also closes the plain one.
            final SSLSocket socket = (SSLSocket) factory.createSocket(raw, settings.host, settings.port, true);
            // names in the certificate are checked in both cases
            final SSLParameters parameters = socket.getSSLParameters();
            // HTTPS endpoint identification makes the handshake fail unless the certificate names
            // settings.host, under both the default trust and the private CA.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
            // Starting the handshake here makes a TLS failure surface inside open rather than at
            // the first command.
            socket.startHandshake();
            return socket;
        } catch (final GeneralSecurityException e) {
            // An unparsable certificate file or an unavailable algorithm is wrapped as an ordinary
            // IOException, the kind that counts as Redis not being reachable.
            throw new IOException("TLS could not be set up: " + e.getMessage(), e);
        }
    }

    /** Sends one command and returns its reply. */
    public Object call(final byte[][] command) throws IOException {
        // A single command is a pipeline of one; its only reply is at index 0, and an error reply
        // comes back as a Resp.RedisError rather than being thrown.
        List<byte[][]> one = new ArrayList<>(1);
        one.add(command);
        return pipeline(one).get(0);
    }

    /** Sends several commands before reading any reply; the replies come back in the same order. */
    public List<Object> pipeline(final List<byte[][]> commands) throws IOException {
        List<Object> replies = new ArrayList<>(commands.size());
        pipeline(commands, replies);
        return replies;
    }

    /**
     * As {@link #pipeline(java.util.List)}, but the replies are added to a caller-owned
     * {@code out} list, so the replies read before a failure stay available to the caller.
     */
    void pipeline(final List<byte[][]> commands, final List<Object> out) throws IOException {
        // The lowest bit is forced on so a running call is never recorded as 0, the value meaning
        // idle; an even timestamp gains at most one nanosecond.
        busySince = System.nanoTime() | 1L;
        try {
            for (byte[][] command : commands) {
                Resp.write(this.out, command);
            }
            // One flush after all the writes sends the whole batch before the first read.
            this.out.flush();
            // every command answers, an error reply included: read them in order
            for (int i = 0; i < commands.size(); i++) {
                // Exactly one reply is read per command. If a read fails, the replies already
                // added stay in out, and the replies not yet read remain on the socket.
                out.add(in.read());
            }
        } finally {
            // Cleared in finally, so a failed write or read does not leave the connection looking
            // busy to busyMillis.
            busySince = 0;
        }
    }

    /**
     * Writes one command without reading its reply, for a socket whose replies
     * are read with {@link #next}.
     */
    public synchronized void send(final byte[][] command) throws IOException {
        // Marks the write as busy, so a write that blocks on a full socket shows up in busyMillis.
        busySince = System.nanoTime() | 1L;
        try {
            Resp.write(out, command);
            out.flush();
        } finally {
            busySince = 0;
        }
    }

    /**
     * The next reply, with no write before it. Meant to be called from the one thread
     * reading this socket.
     */
    public Object next() throws IOException {
        // There is no busy mark here: waiting for a reply is normal for a reader, so only writes
        // count toward busyMillis.
        return in.read();
    }

    /** Whether the current {@link #next} has begun reading a reply, as per {@link Resp.Reader#inside}. */
    boolean insideReply() {
        return in.inside();
    }

    /** Milliseconds a send/pipeline has occupied the socket, or 0; see {@link #busySince}. */
    public long busyMillis() {
        final long since = busySince;
        // The field is read once, so a concurrent reset to 0 cannot mix into the sum. Example: a
        // send that started 2,500,000 nanoseconds ago reads as 2 ms.
        return since == 0 ? 0 : (System.nanoTime() - since) / 1_000_000;
    }

    /** Sets how long {@link #next} may block before it fails with a timeout. */
    void readTimeout(final int millis) throws IOException {
        // Set on the plain socket, which the TLS layer reads through, so the timeout applies to
        // either kind of connection.
        socket.setSoTimeout(millis);
    }

    @Override
    public void close() {
        try {
            // Closing the plain socket also ends any TLS layer, and a thread blocked in next or in
            // a write then fails with an IOException.
            socket.close();
        } catch (final IOException ignored) {
        }
    }
}
