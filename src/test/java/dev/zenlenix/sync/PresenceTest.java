/*
 * Presence: which heartbeats are taken, and what tick reports of players and servers.
 */
package dev.zenlenix.sync;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PresenceTest {
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    static Presence.Server server(String name, String instance, long number, long silence, Map<String, String> players) {
        return new Presence.Server(name, instance, number, silence, 20, "1.0", players);
    }

    static List<String> events(List<Presence.Change> changes) {
        return changes.stream().map(c -> c.event + " " + c.key).collect(Collectors.toList());
    }

    @Test
    void heard() {
        Presence p = new Presence("Lobby", "r.1", 20, "1.0", 10_000);
        assertEquals(Presence.Heard.TAKEN, p.heard(server("lobby", "r.1", 1, 10_000, Map.of()), 0));
        assertEquals(Presence.Heard.OWN_NAME, p.heard(server("LOBBY", "other.1", 1, 10_000, Map.of()), 0));
        assertEquals(Presence.Heard.TAKEN, p.heard(server("game", "g.2", 5, 10_000, Map.of()), 0));
        assertEquals(Presence.Heard.OLD, p.heard(server("game", "g.2", 5, 10_000, Map.of()), 100));
        assertEquals(Presence.Heard.OLD, p.heard(server("game", "g.1", 9, 10_000, Map.of()), 100));
        assertEquals(Presence.Heard.TAKEN, p.heard(server("game", "g.3", 1, 10_000, Map.of()), 100));
        assertEquals(Presence.Heard.TWINS, p.heard(server("Game", "twin.1", 1, 10_000, Map.of()), 10_100));
        assertEquals(Presence.Heard.TAKEN, p.heard(server("Game", "twin.1", 1, 10_000, Map.of()), 10_101));
        p.stopped("game", "twin.1", 20_000);
        assertEquals(Presence.Heard.OLD, p.heard(server("game", "twin.1", 2, 10_000, Map.of()), 20_001));
        assertEquals(List.of("Lobby"), List.copyOf(p.servers().keySet()));
    }

    @Test
    void aPlayerWhoComesBackElsewhereInTimeSwitches() {
        Presence p = new Presence("a", "r.1", 20, "1.0", 10_000);
        assertEquals(List.of(), events(p.tick(0, 0)));
        p.heard(server("b", "b.1", 1, 10_000, Map.of(STEVE, "Steve")), 100);
        assertEquals(List.of("sync server online b", "sync join b"), events(p.tick(200, 100)));
        p.heard(server("b", "b.1", 2, 10_000, Map.of()), 300);
        assertEquals(List.of(), events(p.tick(400, 300)));
        p.joined(STEVE, "Steve");
        List<Presence.Change> changes = p.tick(3_000, 300);
        assertEquals(List.of("sync switch a"), events(changes));
        assertEquals("b", changes.get(0).locals.get("from"));
        p.left(STEVE);
        assertEquals(List.of(), events(p.tick(4_000, 300)));
        assertEquals(List.of("sync quit a"), events(p.tick(7_000, 300)));
        // b is silent past its silence while others were heard from: it is gone
        assertEquals(List.of("sync server offline b"), events(p.tick(20_000, 19_000)));
    }

    @Test
    void parse() {
        Presence.Server s = Presence.parse(JsonParser.parseString("{\"n\":\"b\",\"i\":\"x.1\",\"q\":-5,\"s\":50,\"m\":2e9,"
                + "\"v\":\"1.0 beta\",\"p\":[[\"" + STEVE.toUpperCase() + "\",\"Steve\"],[\"bad\",\"a\\u0001b\"]]}"));
        assertEquals(Map.of(STEVE, "Steve"), s.players);
        assertEquals(0, s.number);
        assertEquals(1_000, s.silence);
        assertEquals(1_000_000, s.max);
        assertEquals("?", s.version);
        assertNull(Presence.parse(JsonParser.parseString("{\"n\":\"bad name\",\"i\":\"x\",\"q\":1,\"s\":1,\"m\":1,\"v\":\"1\",\"p\":[]}")));
        assertNull(Presence.parse(JsonParser.parseString("[]")));
    }
}
