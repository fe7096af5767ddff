/*
 * The jobs of one server's scripts (JOBS.md 4 to 10, 14 and 18), typed at the console of a server
 * that loaded the plug-in, against a real redis-server.
 */
package dev.zenlenix.sync;

import dev.zenlenix.runtime.DateValue;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ItemValue;
import dev.zenlenix.runtime.LocationValue;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each job on one server with the prefix jobs: and max-list-size 5, checking both what
 * scripts read and the keys found in Redis.
 */
class ScriptJobsTest {
    static RedisServer redis = RedisServer.shared();
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = TestServer.here(31001, TestServer.config(redis, "jobs:", "max-list-size: 5"));
        server.await("Event sync connect");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void mark() {
        server.mark();
    }

    /** Runs the script, then waits for the variable it filled, printed as ["name", value]. */
    static String waited(String script, String variable) {
        server.mark();
        server.send(script + "; print [\"" + variable + "\", {" + variable + "}]");
        String line = server.await("[\"" + variable + "\"");
        // The printed line looks like ["c", 7]: the value starts two characters after the first
        // comma and ends before the closing bracket, giving 7.
        String value = line.substring(line.indexOf(',') + 2, line.length() - 1);
        return value.isEmpty() ? "<none>" : value.replaceAll("^\"(.*)\"$", "$1");
    }

    /** Asks again until the expression reads as the value: a read sent before a change may land after it. */
    static void reads(String expression, String value) {
        // Resends the print until the awaited text shows.
        server.resend("print [\"v\", " + expression + "]", "[\"v\", " + value + "]");
    }

    @Test
    void job4SharedValues() {
        server.send("set shared \"coins\" to 5");
        // The set updates the cache at once, so the value reads 5 and is loaded with no fetch.
        assertEquals("5", server.value("shared \"coins\""));
        assertEquals("true", server.value("shared \"coins\" is loaded"));
        // 5 + 2 = 7, waited for and then found in Redis under jobs:v:coins.
        assertEquals("7", waited("add 2 to shared \"coins\" into {c} and wait", "c"));
        assertEquals("7", redis.cli("GET", "jobs:v:coins"));
        server.send("subtract 1 from shared \"coins\"");
        server.send("add 3 to shared \"coins\"");
        // 7 - 1 + 3 = 9; the fetch is sent after both changes, so it reads 9.
        assertEquals("9", waited("fetch shared \"coins\" into {c} and wait", "c"));

        server.send("set shared \"boost\" to 2 for 30 seconds");
        assertEquals("2", waited("fetch shared \"boost\" into {b} and wait", "b"));
        // PTTL gives the milliseconds left; the range 25 to 30 seconds leaves room for the time
        // already spent.
        long left = Long.parseLong(redis.cli("PTTL", "jobs:v:boost"));
        assertTrue(left > 25_000 && left <= 30_000, "time left " + left);

        // The delete clears both the cache and the Redis key, so EXISTS answers 0.
        server.send("delete shared \"coins\"");
        assertEquals("<none>", server.value("shared \"coins\""));
        assertEquals("<none>", waited("fetch shared \"coins\" into {c} and wait", "c"));
        assertEquals("0", redis.cli("EXISTS", "jobs:v:coins"));
    }

    @Test
    void job5SharedListsAndSets() {
        server.send("add \"a\" to shared list \"q\"");
        server.send("add [\"b\", \"c\"] to shared list \"q\"");
        server.send("remove \"b\" from shared list \"q\"");
        // a, then b and c, then b removed, leaves [a, c] after the fetch.
        waited("fetch shared list \"q\" into {x} and wait", "x");
        assertEquals("[\"a\", \"c\"]", server.value("shared list \"q\""));
        // Taking the first and then the last empties the list, so a third take gets nothing.
        assertEquals("a", waited("take first of shared list \"q\" into {x} and wait", "x"));
        assertEquals("c", waited("take last of shared list \"q\" into {x} and wait", "x"));
        assertEquals("<none>", waited("take last of shared list \"q\" into {x} and wait", "x"));
        server.send("set shared list \"q\" to [\"a\", \"b\"]");
        // The set replaces the list; LRANGE shows each element stored with its JSON quotes, one
        // per line.
        assertEquals("\"a\"\n\"b\"", redis.cli("LRANGE", "jobs:l:q", "0", "-1"));

        // The duplicate x collapses, giving {x, y}; adding z and removing x leaves {y, z}, so
        // SCARD is 2.
        server.send("set shared set \"tags\" to [\"x\", \"y\", \"x\"]");
        server.send("add \"z\" to shared set \"tags\"");
        server.send("remove \"x\" from shared set \"tags\"");
        waited("fetch shared set \"tags\" into {x} and wait", "x");
        assertEquals("[\"y\", \"z\"]", server.value("shared set \"tags\""));
        assertEquals("2", redis.cli("SCARD", "jobs:s:tags"));
        assertTrue(server.value("take first of shared set \"tags\" into {x} and wait")
                .contains("Only a shared list has a first and a last element"));

        // more than max-list-size (5) is refused
        assertTrue(server.value("set shared list \"big\" to [1, 2, 3, 4, 5, 6]").contains("max-list-size is 5"));
        // Five elements fit; the sixth is refused once the add reaches Redis, reported in the log,
        // and LLEN stays 5.
        server.send("set shared list \"big\" to [1, 2, 3, 4, 5]");
        server.send("add 6 to shared list \"big\"");
        server.await("would have more than max-list-size (5) elements");
        assertEquals("5", redis.cli("LLEN", "jobs:l:big"));
    }

    @Test
    void job6ThingsOfAPlayer() {
        // A player unknown to the server is refused before anything is sent.
        assertTrue(server.value("set shared \"gold\" of \"Nobody\" to 1").contains("No player called 'Nobody' is known here"));
        server.send("join Steve");
        // Steve's UUID, from Server.offlineId, forms his key: jobs:pv:<uuid>:gold.
        String steve = Server.offlineId("Steve").toString();
        server.send("set shared \"gold\" of \"Steve\" to 3");
        assertEquals("3", waited("as Steve: fetch shared \"gold\" of player into {g} and wait", "g"));
        assertEquals("3", redis.cli("GET", "jobs:pv:" + steve + ":gold"));

        // read ahead when a player logs in: Alex's gold, written straight to Redis, is known at once
        String alex = Server.offlineId("Alex").toString();
        // Alex's gold goes straight into Redis before he joins; his things are read ahead at
        // login, so the value is loaded at once with 12.
        redis.cli("SET", "jobs:pv:" + alex + ":gold", "12");
        server.send("join Alex");
        assertEquals("true", server.value("shared \"gold\" of \"Alex\" is loaded"));
        assertEquals("12", server.value("shared \"gold\" of \"Alex\""));
        // Inside as Steve, player means Steve.
        assertTrue(server.value("as Steve: shared \"gold\" of player").equals("3"));
    }

    @Test
    void job7Leaderboards() {
        server.send("join Steve");
        server.send("set sync score of \"Steve\" in \"kills\" to 10");
        // 10 + 5 - 2 = 13.
        server.send("add 5 to sync score of \"Steve\" in \"kills\"");
        server.send("subtract 2 from sync score of \"Steve\" in \"kills\"");
        assertEquals("13", server.value("sync score of \"Steve\" in \"kills\""));
        // Alex, who never joined, later lists as alex, while Steve keeps his case.
        server.send("set sync score of \"Alex\" in \"kills\" to 20");
        assertEquals("13", waited("fetch sync score of \"Steve\" in \"kills\" into {s} and wait", "s"));
        // Steve ranks 2, behind Alex's 20; the read is repeated because it may go out before the
        // set lands.
        reads("sync rank of \"Steve\" in \"kills\"", "2");
        waited("fetch sync leaderboard \"kills\" and wait; set {done} to true", "done");
        assertEquals("[\"alex\", \"Steve\"]", server.value("sync top 3 of \"kills\""));
        assertEquals("[20]", server.value("sync top 1 scores of \"kills\""));
        assertEquals("[{rank: 1, name: alex, score: 20}, {rank: 2, name: Steve, score: 13}]",
                server.value("sync top 3 entries of \"kills\""));
        server.send("delete sync score of \"Steve\" in \"kills\"");
        assertEquals("<none>", waited("fetch sync score of \"Steve\" in \"kills\" into {s} and wait", "s"));
        server.send("delete sync leaderboard \"kills\"");
        waited("fetch sync leaderboard \"kills\" and wait; set {done} to true", "done");
        assertEquals("[]", server.value("sync top 3 of \"kills\""));
        // Deleting the leaderboard removes its key, so EXISTS answers 0.
        assertEquals("0", redis.cli("EXISTS", "jobs:b:kills"));
    }

    @Test
    void job8Cooldowns() {
        server.send("join Steve");
        // The first take succeeds and the second is refused while the 30 seconds run; the time
        // left reads as 30 seconds.
        assertEquals("true", waited("take sync cooldown \"kit\" of 30 seconds for \"Steve\" into {ok} and wait", "ok"));
        assertEquals("false", waited("take sync cooldown \"kit\" of 30 seconds for \"Steve\" into {ok} and wait", "ok"));
        assertEquals("30 seconds", server.value("sync cooldown \"kit\" for \"Steve\""));
        server.send("start sync cooldown \"wait\" of 1 minute");
        assertEquals("1 minute", server.value("sync cooldown \"wait\""));
        // Ending the cooldown clears it, so it can be taken again at once.
        server.send("end sync cooldown \"wait\"");
        assertEquals("<none>", server.value("sync cooldown \"wait\""));
        assertEquals("true", waited("take sync cooldown \"wait\" of 1 minute into {ok} and wait", "ok"));
    }

    @Test
    void job9Locks() {
        String held = waited("take sync lock \"arena\" for 10 seconds into {l} and wait", "l");
        // A taken lock's handle starts with arena|; a second take gets nothing, and once {l} is
        // released the lock can be taken again.
        assertTrue(held.startsWith("arena|"), held);
        assertEquals("<none>", waited("take sync lock \"arena\" for 10 seconds into {m} and wait", "m"));
        server.send("release sync lock {l}");
        assertTrue(waited("take sync lock \"arena\" for 10 seconds into {m} and wait", "m").startsWith("arena|"));
    }

    @Test
    void job10DailyClaims() {
        server.send("join Steve");
        // Not claimed before; the first claim succeeds and the second is refused; the claimed
        // state is reread until it shows.
        assertEquals("false", server.value("sync daily \"reward\" for \"Steve\" is claimed"));
        assertEquals("true", waited("claim sync daily \"reward\" for \"Steve\" into {ok} and wait", "ok"));
        assertEquals("false", waited("claim sync daily \"reward\" for \"Steve\" into {ok} and wait", "ok"));
        reads("sync daily \"reward\" for \"Steve\" is claimed", "true");
        reads("sync daily \"reward\" for \"Steve\" is not claimed", "false");
    }

    @Test
    void job14ConnectionState() {
        // Connected, with an empty queue.
        assertEquals("true", server.value("sync is connected"));
        assertEquals("false", server.value("sync is not connected"));
        assertEquals("0", server.value("sync queue size"));
    }

    @Test
    void job18WhatCanBeShared() {
        // Puts each value straight into the console's variables, stores it, fetches it into {back}
        // and checks it comes back equal: numbers as doubles, nested lists, tables, a location, an
        // item, a duration and a date.
        Map<String, Object> variables = server.console().variables;
        List<Object> values = List.of(2.5, "text", true, List.of(1.0, "a", List.of(false)),
                Map.of("name", "Steve", "level", 3.0), new LocationValue("world", 1.5, 64, -3, 90, 0),
                new ItemValue("DIAMOND", 3), new dev.zenlenix.runtime.DurationValue(30_000), new DateValue(1_700_000_000_000L));
        for (int i = 0; i < values.size(); i++) {
            variables.put("in", values.get(i));
            server.send("set shared \"thing" + i + "\" to {in}");
            waited("fetch shared \"thing" + i + "\" into {back} and wait", "back");
            assertEquals(values.get(i), variables.get("back"), "thing " + i);
        }
        // An entity is not among the kinds that can be shared, so the set is refused.
        variables.put("in", new EntityValue(UUID.randomUUID(), false, "Zombie"));
        assertTrue(server.value("set shared \"mob\" to {in}").contains("Only numbers, texts, true/false, lists, tables"));
    }
}
