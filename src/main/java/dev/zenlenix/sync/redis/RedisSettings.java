/*
 * Holds the Redis connection settings as final fields and turns a missing username or password
 * into empty text, so hasPassword and the AUTH choice in RedisConnection.open only need to test
 * for emptiness.
 */
package dev.zenlenix.sync.redis;

import java.io.File;

/**
 * The values of the {@code redis:} block in config.yml collected in one place,
 * so the connection does not read the configuration directly.
 */
public final class RedisSettings {

    /** Redis itself: an address, a database, a login if there is one, and whether TLS is used, with an optional private CA certificate file. */
    public final String host;
    public final int port;
    public final String username;
    /**
     * Package-private rather than public, and left out of toString, so the password is read only
     * by code in this package.
     */
    final String password;
    public final int database;
    public final boolean tls;
    public final File caFile;

    /** The connect and read timeouts, and the largest accepted reply. */
    public final int connectTimeoutMillis;
    public final int readTimeoutMillis;
    public final int maxReplyBytes;

    public RedisSettings(final String host, final int port, final String username, final String password,
            final int database, final boolean tls, final File caFile, final int connectTimeoutMillis,
            final int readTimeoutMillis, final int maxReplyBytes) {
        this.host = host;
        this.port = port;
        this.username = username == null ? "" : username;
        this.password = password == null ? "" : password;
        this.database = database;
        this.tls = tls;
        this.caFile = caFile;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.maxReplyBytes = maxReplyBytes;
    }

    public boolean hasPassword() {
        return !password.isEmpty();
    }

    /** The message with the password replaced by ***, or "" for none. */
    public String redact(final String message) {
        if (message == null) {
            return "";
        }
        // An empty password returns the message unchanged, since replacing empty text would insert
        // *** at every position; otherwise every occurrence of the password is replaced.
        return password.isEmpty() ? message : message.replace(password, "***");
    }

    @Override
    public String toString() {
        // Gives, for example, "<host>:6379, database 2, TLS"; the username and password never
        // appear.
        return host + ":" + port + ", database " + database + (tls ? ", TLS" : "");
    }
}
