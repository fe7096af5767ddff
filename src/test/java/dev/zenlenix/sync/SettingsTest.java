/*
 * Settings.read: fallbacks and their warnings, an unusable host, derived limits and remote-commands.
 */
package dev.zenlenix.sync;

import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test writes YAML to a temporary file, reads it through Settings.read and checks the
 * resulting fields and the warnings passed to the sink.
 */
class SettingsTest {
    /**
     * JUnit makes a new instance for each test method by default, so this list starts empty in
     * each test. It does fill up across several reads within one test.
     */
    final List<String> warnings = new ArrayList<>();

    Settings read(String yaml) throws Exception {
        File file = Files.createTempFile("config", ".yml").toFile();
        Files.writeString(file.toPath(), yaml);
        // The port 25565 is what the fallback server name is built from, as the name check below
        // shows. Each warning goes straight into the list.
        return Settings.read(FileConfiguration.load(file), file.getParentFile(), 25565, warnings::add);
    }

    @Test
    void badValuesWarnAndFallBack() throws Exception {
        // The port, queue size, server name and time zone here are not usable. The wait, value
        // limit and heartbeat show how accepted values are turned into other figures.
        Settings s = read("redis:\n  port: abc\n  read-timeout-ms: 2000\n  max-reply-kb: 64\n"
                + "queue-size: 50\nwait-timeout-seconds: 2.5\nmax-value-kb: 40\nserver-name: \"bad name\"\n"
                + "time-zone: Mars/Base\nheartbeat-seconds: 1\n");
        // "abc" is not a number, so the port falls back to 6379. The first warning, checked below,
        // says so.
        assertEquals(6379, s.redis.port);
        // 50 is below the allowed range of 100 to 1000000 (the message StartTest awaits), so the
        // default of 10000 is used.
        assertEquals(10000, s.queueSize);
        // Fractional seconds are accepted: 2.5 seconds becomes 2500 milliseconds.
        assertEquals(2500, s.waitMillis);
        // max-value-kb is held to half the reply limit
        assertEquals(32 * 1024, s.maxValueBytes);
        // "bad name" holds a space, so the name falls back to "server-" plus the port that read
        // passes in.
        assertEquals("server-25565", s.serverName);
        // An unknown zone id falls back to UTC.
        assertEquals("UTC", s.zone.getId());
        // With heartbeat-seconds 1 the expected silence is 5000 milliseconds.
        assertEquals(5000, s.silenceMillis);
        // The list is passed as the failure message, so a wrong count shows which warnings came.
        assertEquals(5, warnings.size(), warnings.toString());
        assertTrue(warnings.get(0).contains("redis.port must be a number from 1 to 65535; using 6379."));
        // Bad values that have fallbacks do not make the settings unusable. Only the host case in
        // the next test does.
        assertFalse(s.unusable);
    }

    @Test
    void aHostWithMoreThanANameIsUnusable() throws Exception {
        // A host holding user and password parts marks the settings unusable, and the given text
        // is not kept as the host.
        Settings s = read("redis:\n  host: \"user:pw@example\"\n");
        assertTrue(s.unusable);
        assertEquals("invalid", s.redis.host);
        // A blank host is not unusable. It falls back to the loopback default instead.
        Settings empty = read("redis:\n  host: \" \"\n");
        assertFalse(empty.unusable);
        assertEquals("127.0.0.1", empty.redis.host);
    }

    @Test
    void remoteCommandsAllowOnlyWholeLeadingWords() throws Exception {
        // The asserts below show how entries are read: the leading slash and letter case are
        // ignored, and runs of spaces count as one.
        Settings s = read("allow-remote-commands: true\nremote-commands: [\"/Say\", \"whitelist  add\"]\n");
        assertTrue(s.allows("say hi"));
        assertTrue(s.allows("SAY"));
        // "sayhi" is refused because an entry must match whole leading words, not a prefix.
        assertFalse(s.allows("sayhi"));
        assertTrue(s.allows("whitelist   add Bob"));
        // Only "whitelist add" was listed, so other whitelist subcommands are refused.
        assertFalse(s.allows("whitelist remove Bob"));
        // "*" allows any command, but only while allow-remote-commands is true. Without it,
        // nothing is allowed.
        assertTrue(read("allow-remote-commands: true\nremote-commands: [\"*\"]\n").allows("stop"));
        assertFalse(read("remote-commands: [\"*\"]\n").allows("stop"));

        // Earlier reads in this test may have added warnings, so the count below starts from zero.
        warnings.clear();
        // A list holding a non-text entry, a single word given instead of a list, and the flag
        // with no list all leave no commands. Together these three reads give four warnings.
        assertTrue(read("allow-remote-commands: true\nremote-commands: [\"say\", 5]\n").commands.isEmpty());
        assertTrue(read("remote-commands: say\n").commands.isEmpty());
        assertTrue(read("allow-remote-commands: true\n").commands.isEmpty());
        assertEquals(4, warnings.size(), warnings.toString());
    }

    @Test
    void sameDataComparesWhereTheDataLives() throws Exception {
        // Only settings that decide where data lives count. The port, database and key prefix do;
        // the password and server name do not.
        Settings s = read("redis:\n  port: 7000\n  password: a\n");
        assertTrue(s.sameData(read("redis:\n  port: 7000\n  password: b\nserver-name: other\n")));
        assertFalse(s.sameData(read("redis:\n  port: 7000\n  database: 1\n")));
        assertFalse(s.sameData(read("redis:\n  port: 7000\n  key-prefix: \"x:\"\n")));
    }
}
