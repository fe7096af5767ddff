/*
 * Turns the config section into checked fields in one pass of read, which is the only way to build
 * an instance. Every bad value warns through the given consumer and falls back to a default or a
 * substitute, so reading never throws for a bad value; a host that is not a plain name also sets
 * unusable. Some limits are derived after reading: maxRead from the reply limit, maxValueBytes
 * capped by it, and silenceMillis from the heartbeat and the read timeout. Afterwards, sameData
 * compares two readings and allows checks a command against the configured list.
 */
package dev.zenlenix.sync;

import dev.zenlenix.sync.redis.RedisSettings;

import java.io.File;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;

/** Everything the administrator wrote in the config, read and checked. */
final class Settings {
    RedisSettings redis;

    String prefix;
    /**
     * Never empty after read: it falls back to server- plus the game port, such as server-25565.
     */
    String serverName;

    int queueSize;
    long waitMillis;
    long messageMaxAgeMillis;
    long refreshMillis;
    int maxCached;
    int maxValueBytes;
    int maxList;
    /**
     * Half the reply limit in bytes; the default 8192 KB gives 8388608 bytes, so this is 4194304.
     */
    int maxRead;
    int boardSize;
    long boardRefreshMillis;
    long loginWaitMillis;
    long heartbeatMillis;
    /**
     * Derived, never read from config: the larger of three heartbeats and two read timeouts plus
     * one heartbeat. The defaults of 5000 and 5000 give max(15000, 15000) = 15000 ms.
     */
    long silenceMillis;
    ZoneId zone;

    boolean acceptBroadcasts;
    boolean allowCommands;
    // Matched by leading words, lowercase, without a leading slash and with whitespace collapsed.
    List<String> commands;
    /**
     * A long, since the top of 16384 MB is 17179869184 bytes, more than an int holds.
     */
    long maxCacheBytes;
    private final Consumer<String> warn;
    /** Set when redis.host is not a plain host name or address. */
    boolean unusable;

    private Settings(Consumer<String> warn) {
        this.warn = warn;
    }

    static Settings read(ConfigurationSection c, File folder, int gamePort, Consumer<String> warn) {
        Settings s = new Settings(warn);
        // text turns any value into a string, so a number written as the host is still checked as
        // text.
        String host = s.text(c, "redis.host", "127.0.0.1").trim();
        if (host.isEmpty()) {
            warn.accept("config.yml: redis.host is empty; using 127.0.0.1.");
            host = "127.0.0.1";
        }
        // A host with anything else in it is replaced and the settings are marked unusable.
        if (!host.matches("[A-Za-z0-9._:\\[\\]%-]+")) {
            warn.accept("config.yml: redis.host must be only a host name or an IP address (the port, user and password have settings of their own). HyperSync does not connect.");
            // Replaced so the bad text never reaches RedisSettings.
            host = "invalid";

            s.unusable = true;
        }
        int port = s.whole(c, "redis.port", 6379, 1, 65535);
        int database = s.whole(c, "redis.database", 0, 0, 100000);
        String ca = s.text(c, "redis.tls-ca-file", "").trim();
        File caFile = null;
        if (!ca.isEmpty()) {
            // A relative path is resolved against the given folder, and a missing file only warns.
            caFile = new File(ca).isAbsolute() ? new File(ca) : new File(folder, ca);
            if (!caFile.isFile()) warn.accept("config.yml: redis.tls-ca-file " + ca + " does not exist; the connection will fail until it does.");
        }
        s.redis = new RedisSettings(host, port, s.text(c, "redis.username", "").trim(),
                s.text(c, "redis.password", ""), database, c.getBoolean("redis.tls", false), caFile,
            s.whole(c, "redis.connect-timeout-ms", 3000, 100, 60000),
            s.whole(c, "redis.read-timeout-ms", 5000, 100, 60000),
            s.whole(c, "redis.max-reply-kb", 8192, 64, 262144) * 1024);

        // Not trimmed, unlike host and server-name, so spaces stay part of the key prefix.
        s.prefix = s.text(c, "redis.key-prefix", "hypersync:");

        s.serverName = s.text(c, "server-name", "").trim();
        if (!s.serverName.isEmpty() && !s.serverName.matches(Presence.NAME)) {
            warn.accept("config.yml: server-name may only have letters, digits, '_', '-' and '.', and at most 64 of them.");
            s.serverName = "";
        }
        if (s.serverName.isEmpty()) s.serverName = "server-" + gamePort;

        s.queueSize = s.whole(c, "queue-size", 10000, 100, 1000000);
        s.waitMillis = s.seconds(c, "wait-timeout-seconds", 5.0, 0.1, 300.0);
        s.messageMaxAgeMillis = s.seconds(c, "message-max-age-seconds", 30.0, 1.0, 86400.0);
        s.refreshMillis = s.seconds(c, "refresh-seconds", 30.0, 1.0, 86400.0);
        s.maxCached = s.whole(c, "max-cached-values", 20000, 100, 10000000);
        // 1024L makes the product a long before it can pass the int range.
        s.maxCacheBytes = s.whole(c, "max-cache-mb", 64, 1, 16384) * 1024L * 1024L;
        s.maxValueBytes = s.whole(c, "max-value-kb", 64, 1, 4096) * 1024;
        s.maxRead = s.redis.maxReplyBytes / 2;
        // Caps the value limit at maxRead. With the default reply limit, max-value-kb 8192 gives
        // 8388608 bytes, which is cut to 4194304.
        if (s.maxValueBytes > s.maxRead) {
            warn.accept("config.yml: max-value-kb must not be more than half of redis.max-reply-kb; using " + (s.maxRead / 1024) + ".");
            s.maxValueBytes = s.maxRead;
        }

        s.maxList = s.whole(c, "max-list-size", 1000, 1, 100000);
        s.boardSize = s.whole(c, "leaderboard-size", 100, 1, 10000);
        s.boardRefreshMillis = s.seconds(c, "leaderboard-refresh-seconds", 2.0, 0.1, 3600.0);
        s.loginWaitMillis = s.whole(c, "login-wait-ms", 1000, 0, 10000);
        s.heartbeatMillis = s.seconds(c, "heartbeat-seconds", 5.0, 1.0, 300.0);
        s.silenceMillis = Math.max(s.heartbeatMillis * 3L, s.redis.readTimeoutMillis * 2L + s.heartbeatMillis);
        // Set before the try, so an unknown zone leaves UTC in place.
        s.zone = ZoneId.of("UTC");
        String zone = s.text(c, "time-zone", "UTC").trim();
        try {
            s.zone = ZoneId.of(zone);
        } catch (DateTimeException e) {
            warn.accept("config.yml: time-zone '" + zone + "' is not a time zone (such as UTC or Europe/Berlin); using UTC.");
        }

        s.acceptBroadcasts = c.getBoolean("accept-broadcasts", true);
        s.allowCommands = c.getBoolean("allow-remote-commands", false);
        s.commands = Collections.unmodifiableList(s.commands(c.get("remote-commands")));
        if (s.allowCommands && s.commands.isEmpty())
            warn.accept("config.yml: allow-remote-commands is true, but remote-commands names no command, so none is run.");
        return s;
    }

    /** Whether two sets of settings talk through one and the same store. */
    boolean sameData(Settings other) {
        // The host is compared as written, and the user, password and TLS settings are not
        // compared.
        return redis.host.equals(other.redis.host)
            && redis.port == other.redis.port
            && redis.database == other.redis.database
            && prefix.equals(other.prefix);
    }

    boolean allows(String command) {
        if (!allowCommands) return false;
        // A trailing space is added so an entry matches only whole leading words: say matches say
        // hi but not sayhi.
        String words = command.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ") + " ";
        for (String each : commands) {
            // A * entry allows every command.
            if (each.equals("*") || words.startsWith(each + " ")) return true;
        }
        return false;
    }

    private List<String> commands(Object value) {
        List<String> out = new ArrayList<>();
        // A missing setting is accepted and gives an empty list; anything other than a list warns.
        boolean ok = value == null || value instanceof List;
        if (value instanceof List) {
            for (Object each : (List<?>) value) {
                String words = each instanceof String
                    ? ((String) each).trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")
                    : "";
                // Strips one leading slash after the trim, so /say and say are stored alike.
                words = words.startsWith("/") ? words.substring(1) : words;
                // One non-text or blank entry spoils the whole list, which is then cleared after
                // the loop.
                ok &= !words.isEmpty();
                out.add(words);
            }
        }
        if (!ok) {
            warn.accept("config.yml: remote-commands must be a list of texts, such as [\"say\", \"whitelist add\"]; no command of another server is run.");
            out.clear();
        }
        return out;
    }

    private String text(ConfigurationSection c, String path, String otherwise) {
        Object value = c.get(path);
        // String.valueOf lets a number or boolean stand as text.
        return value == null ? otherwise : String.valueOf(value);
    }

    private int whole(ConfigurationSection c, String path, int otherwise, int least, int most) {
        // The cast drops the fraction after the bounds check, so 2.7 for a setting ranging from 1
        // to 10 gives 2.
        return (int) number(c, path, otherwise, least, most);
    }

    private long seconds(ConfigurationSection c, String path, double otherwise, double least, double most) {
        // Seconds become whole milliseconds: 0.1 gives 100 and 2.5 gives 2500.
        return Math.round(number(c, path, otherwise, least, most) * 1000.0);
    }

    /** Reads a number within the bounds, warning and falling back to the default otherwise. */
    private double number(ConfigurationSection c, String path, double otherwise, double least, double most) {
        Object value = c.get(path);
        if (value == null) return otherwise;
        double d;
        try {
            d = Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            // NaN fails both comparisons below, so text that is not a number takes the warning
            // path.
            d = Double.NaN;
        }
        if (d >= least && d <= most) return d;

        warn.accept("config.yml: " + path + " must be a number from " + plain(least) + " to " + plain(most) + "; using " + plain(otherwise) + ".");
        return otherwise;
    }

    private static String plain(double d) {
        // Whole numbers print without .0, so the warning reads 1 to 65535 rather than 1.0 to
        // 65535.0.
        return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
    }
}
