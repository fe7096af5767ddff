/*
 * The jobs that cross servers (JOBS.md 8 and 9 across servers, 11, 12, 13, 15, 16 and 17): this
 * JVM's server and a second one in a child process, on one redis-server.
 */
package dev.zenlenix.sync;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the jobs in the order of their names, so the numbered prefixes job08 to job17 fix the order
 * in which they act on the two shared servers.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class NetworkTest {
    /**
     * One redis-server serves both servers, and both use the prefix net:, so they see the same
     * keys and hear each other.
     */
    static RedisServer redis = RedisServer.shared();
    static TestServer a, b;

    @BeforeAll
    static void start() throws Exception {
        // Server a refuses broadcasts from other servers (accept-broadcasts: false), which job12
        // depends on; a also sets no remote commands, which job13 depends on.
        a = TestServer.here(35001, TestServer.config(redis, "net:", "accept-broadcasts: false"));
        a.await("Event sync connect");
        // Server b runs in a child process and accepts remote commands, but only say.
        b = TestServer.child(35002, TestServer.config(redis, "net:", "allow-remote-commands: true",
                "remote-commands: [\"say\"]"));
        b.await("Event sync connect");
        // server-35002 may be heard before server-35001's first tick, which fires no event for it
        a.resend("sync servers", "server-35002");
    }

    @AfterAll
    static void stop() {
        b.close();
        a.close();
    }

    @BeforeEach
    void mark() {
        a.mark();
        b.mark();
    }

    @Test
    void job08And09CooldownsAndLocksHoldAcrossServers() {
        // a takes the cooldown first, so b, reading the same key under net:, is refused while the
        // 30 seconds run.
        a.send("take sync cooldown \"kit\" of 30 seconds into {ok} and wait; print [\"ok\", {ok}]");
        a.await("[\"ok\", true]");
        b.send("take sync cooldown \"kit\" of 30 seconds into {ok} and wait; print [\"ok\", {ok}]");
        b.await("[\"ok\", false]");
        a.send("take sync lock \"arena\" for 10 seconds into {l} and wait; print [\"l\", {l}]");
        // A taken lock prints as arena| followed by more text; b gets nothing while a holds the
        // lock for its 10 seconds.
        a.await("[\"l\", \"arena|");
        b.send("take sync lock \"arena\" for 10 seconds into {l} and wait; print [\"l\", {l}]");
        b.await("[\"l\", ]");
    }

    @Test
    void job11Messages() {
        // The message is addressed to server-35001 and includes the sender, so a receives it and b
        // never prints data: mine.
        a.send("send sync message \"chat\" with data \"mine\" for server \"server-35001\" including this server");
        a.await("Event sync message [chat] {channel: chat, data: mine, server: server-35001}");
        a.send("send sync message \"chat\" with data [\"hi\", 2]");
        b.await("Event sync message [chat] {channel: chat, data: [\"hi\", 2], server: server-35001}");
        assertFalse(b.printed("data: mine"));
        // The target is named in upper case yet still reaches server-35001, so server names are
        // matched without regard to case.
        b.send("send sync message \"trade\" with data \"x\" for server \"SERVER-35001\"");
        a.await("Event sync message [trade] {channel: trade, data: x, server: server-35002}");
        // The message a sent to every server without including this one never reaches a itself.
        assertFalse(a.printed("data: [\"hi\", 2]"));
    }

    @Test
    void job12Broadcasts() {
        // a's own broadcast still shows on a; accept-broadcasts: false keeps out only the
        // broadcasts from b.
        a.send("sync broadcast \"hello\"");
        a.await("[Broadcast] hello");
        b.await("[Broadcast] hello");
        b.send("sync broadcast \"not for a\"");
        b.await("[Broadcast] not for a");
        // This message is sent after b's broadcast, and a waits for it first, so the broadcast has
        // had time to arrive before its absence on a is checked.
        b.send("send sync message \"after\" with data 1");
        a.await("Event sync message [after]");
        assertFalse(a.printed("[Broadcast] not for a"));
    }

    @Test
    void job13RemoteCommands() {
        // b runs say because say is in b's remote-commands.
        a.send("run sync command \"say hi\" on server \"server-35002\"");
        b.await("Running a command from server \"server-35001\": say hi");
        b.await("Ran command: say hi");
        // kick runs nowhere: b refuses it because kick is not in its remote-commands, and a
        // refuses every remote command because allow-remote-commands is off there.
        a.send("run sync command \"kick Steve\" on all servers");
        b.await("Refused a command from server \"server-35001\" (it is not one of remote-commands");
        a.await("Refused a command from server \"server-35001\" (allow-remote-commands is false");
        assertFalse(b.printed("Ran command: kick") || a.printed("Ran command: kick"));
    }

    @Test
    void job15TheNetwork() {
        b.send("join Steve");
        // server-35001's first tick may come after the join, which it then records with no event
        a.resend("sync players", "[\"Steve\"]");
        assertEquals("[\"Steve\"]", a.value("sync players on \"server-35002\""));
        assertEquals("[]", a.value("sync players on \"server-35001\""));
        assertEquals("1", a.value("sync player count"));
        assertEquals("true", a.value("sync player \"Steve\" is online"));
        assertEquals("false", a.value("sync player \"Steve\" is offline"));
        // A player never heard of by either server counts as offline.
        assertEquals("true", a.value("sync player \"Alex\" is offline"));
        assertEquals("[\"server-35001\", \"server-35002\"]", a.value("sync servers"));
        assertEquals("server-35001", a.value("sync server name"));
        assertEquals("server-35002", a.value("sync server of \"Steve\""));
        assertEquals("20", a.value("sync max players of \"server-35002\""));
        assertEquals("<none>", a.value("sync max players of \"server-9\""));
        a.send("/hypersync status");
        // a's status describes b with its player count, its version and when it was last heard.
        a.await("server-35002: 1/20 players, HyperSync 1.0.0, heard ");
        // Steve leaves, so later jobs start with nobody on b.
        b.send("quit Steve");
    }

    @Test
    void job16PresenceEvents() throws Exception {
        b.send("join Alex");
        a.await("Event sync join [server-35002] {player: Alex, server: server-35002");
        b.await("Event sync join [server-35002] {player: Alex");
        // Alex leaves b and then joins a; a's join fires a switch from server-35002 on both
        // servers instead of a quit on b.
        b.send("quit Alex");
        a.send("join Alex");
        a.await("Event sync switch [server-35001] {from: server-35002, player: Alex, server: server-35001");
        b.await("Event sync switch [server-35001]");
        a.send("quit Alex");
        a.await("Event sync quit [server-35001] {player: Alex");
        // A third server comes online in a child process, and goes offline in a's events once the
        // try block closes it.
        try (TestServer c = TestServer.child(35003, TestServer.config(redis, "net:"))) {
            a.await("Event sync server online [server-35003]");
        }
        a.await("Event sync server offline [server-35003]");
        // The only quit event for Alex comes from server-35001, because leaving b was taken as
        // part of the switch.
        assertTrue(a.printed("Event sync switch") && !a.printed("Event sync quit [server-35002] {player: Alex"));
    }

    @Test
    void job17ChangesFromAnotherServer() {
        // Written straight to Redis: a read of server-35001's own change, still out when
        // server-35002's change lands, would take 7 with no event.
        redis.cli("SET", "net:v:gold", "5");
        // a fetches gold so that it caches 5; b's set then fires shared change on a, with old
        // value 5 and new value 7.
        a.send("fetch shared \"gold\" into {g} and wait; print [\"g\", {g}]");
        a.await("[\"g\", 5]");
        a.mark();
        b.send("set shared \"gold\" to 7");
        // uuid is empty because gold belongs to no player.
        a.await("Event shared change [gold] {name: gold, old: 5, server: server-35002, uuid: , value: 7}");
        assertEquals("7", a.value("shared \"gold\""));
    }
}
