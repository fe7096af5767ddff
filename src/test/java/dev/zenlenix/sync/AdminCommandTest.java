/*
 * Job 3: /hypersync status, ping and reload.
 */
package dev.zenlenix.sync;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs one server on its own prefix, admin:, through /hypersync status and ping, then through two
 * reloads: one that keeps admin: and one that moves to admin2:.
 */
class AdminCommandTest {
    @Test
    void job3StatusPingAndReload() throws Exception {
        RedisServer redis = RedisServer.shared();
        try (TestServer server = TestServer.here(34001, TestServer.config(redis, "admin:"))) {
            server.await("Event sync connect");
            // Stores a value before the first reload, so the reload has a cached value to carry
            // over.
            server.send("set shared \"coins\" to 5");
            // the connection may be announced before Redis has told its version
            server.resend("/hypersync status", "Redis 7");
            server.await("HyperSync: connected");
            server.await("This server: server-34001");
            server.await("Changes queued: ");
            server.await("Cached: ");
            // The presence line of the status, with no player joined on this server.
            server.await("server-34001 (this server): 0/20 players");
            server.send("/hypersync ping");
            server.await("Redis answered in ");

            // the same data: the service goes on where the old one left off
            server.mark();
            // The config is unchanged, so the reload keeps the run, takes the next generation and
            // carries the old cache over: coins still reads 5 with no fetch.
            server.send("/hypersync reload");
            server.await("HyperSync read config.yml again.");
            server.await("Event sync connect");
            assertEquals("5", server.value("shared \"coins\""));
            server.send("add 1 to shared \"coins\"");
            // Polls redis-cli up to 50 times, 100 ms apart (about 5 seconds), until the queued add
            // lands: 5 + 1 = 6.
            for (int i = 0; i < 50 && !redis.cli("GET", "admin:v:coins").equals("6"); i++) RedisServer.sleep(100);
            assertEquals("6", redis.cli("GET", "admin:v:coins"));

            // other data: a new start on the other prefix
            Files.writeString(server.file("config.yml").toPath(), TestServer.config(redis, "admin2:"));
            server.mark();
            // The prefix now differs, so the reload closes the old service and begins a new run
            // instead of carrying anything over.
            server.send("/hypersync reload");
            server.await("Event sync connect");
            server.send("fetch shared \"coins\" into {c} and wait; print [\"c\", {c}]");
            // The fetch prints an empty value, because admin2: holds no coins and the old cache
            // was not kept.
            server.await("[\"c\", ]");
            server.send("set shared \"coins\" to 1");
            for (int i = 0; i < 50 && !redis.cli("GET", "admin2:v:coins").equals("1"); i++) RedisServer.sleep(100);
            assertEquals("1", redis.cli("GET", "admin2:v:coins"));
            // The old prefix still holds 6, untouched by the write under admin2:.
            assertEquals("6", redis.cli("GET", "admin:v:coins"));
        }
    }
}
