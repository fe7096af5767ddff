/*
 * Job 2: Redis goes away and comes back; changes wait in the queue and land, and what is cached is
 * read again.
 */
package dev.zenlenix.sync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ReconnectTest {
    @Test
    void job2LosesAndRegainsRedis() throws Exception {
        try (RedisServer redis = new RedisServer(); TestServer server = TestServer.here(33001, TestServer.config(redis, "back:"))) {
            server.await("Event sync connect");
            server.send("set shared \"before\" to 1");
            for (int i = 0; i < 50 && !redis.cli("GET", "back:v:before").equals("1"); i++) RedisServer.sleep(100);

            server.mark();
            redis.stop();
            server.await("Lost Redis");
            server.await("Event sync disconnect");
            assertEquals("false", server.value("sync is connected"));
            server.send("set shared \"during\" to 2");
            assertEquals("1", server.value("sync queue size"));

            server.mark();
            redis.start();
            server.await("Redis is back");
            server.await("Event sync connect");
            for (int i = 0; i < 50 && !redis.cli("GET", "back:v:during").equals("2"); i++) RedisServer.sleep(100);
            assertEquals("2", redis.cli("GET", "back:v:during"));
            // the new Redis is empty, and what was cached has been read again from it
            assertEquals("<none>", server.value("shared \"before\""));
            assertEquals("0", server.value("sync queue size"));
        }
    }
}
