/*
 * Tracks which players are on this server and on the other servers of the network, learned from
 * JSON heartbeats. heartbeat() writes this server's state, and each heartbeat from elsewhere goes
 * through parse() and then heard(). heard() turns away this server's own name, instances that said
 * goodbye, older generations, stale sequence numbers and twins before storing the server under its
 * lower-cased name. tick(), called again and again, drops servers gone silent and compares the
 * servers and merged players with what the last tick saw, returning Change events in order:
 * servers online and offline, joins and switches, then quits. All state is guarded by the
 * instance's lock, and takeOver() also takes the earlier instance's lock.
 */
package dev.zenlenix.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Who is on which server of the network. Other servers are learned from their
 * heartbeats; a player missing from every server is only reported as gone once
 * {@link #SWITCH_MILLIS} have passed, so a move between servers reads as a
 * switch rather than a quit and a join.
 */
final class Presence {
  /** How long a player may be missing from every server before counting as quit. */
  static final long SWITCH_MILLIS = 3_000;
  /** The pattern a server's name must match. */
  static final String NAME = "[A-Za-z0-9_.\\-]{1,64}";
  /**
   * How long an instance that said goodbye stays remembered; old entries are only purged when
   * stopped() runs.
   */
  private static final long GOODBYE_MILLIS = 60_000;
  /**
   * The most players taken from one heartbeat; further entries are skipped, not the heartbeat.
   */
  private static final int MAX_PLAYERS = 20_000;
  /**
   * Caps the servers in others and the instances in goodbyes.
   */
  private static final int MAX_SERVERS = 1_000;

  private final String self;
  private final String instance;
  private final int max;
  private final String version;
  /**
   * Sent as "s" in every heartbeat, so other servers know how long to wait for this one before
   * dropping it.
   */
  private final long silence;
  /**
   * Pre-incremented in heartbeat(), so the first heartbeat carries 1.
   */
  private long number = 0;
  /**
   * Maps an instance that said goodbye to the time it did.
   */
  private final Map<String, Long> goodbyes = new HashMap<>();
  /**
   * Keyed by uuid; insertion order makes heartbeats list players in join order.
   */
  private final Map<String, String> here = new LinkedHashMap<>();
  /**
   * Keyed by lower-cased name, so names differing only in case land on one entry.
   */
  private final Map<String, Server> others = new HashMap<>();
  /**
   * Players as the last tick() saw them, by uuid; comparing against it yields joins, switches and
   * quits.
   */
  private final Map<String, Known> known = new HashMap<>();
  /**
   * Null until the first tick(); while null, that tick reports no server changes and only local
   * joins.
   */
  private Set<String> knownServers;

  Presence(String self, String instance, int max, String version, long silence) {
    this.silence = silence;
    this.self = self;
    this.instance = instance;
    this.max = max;
    this.version = version;
  }

  /**
   * Carries over what an earlier presence knew. Players on the earlier own
   * server move to this one; when {@code same} is set, the players and servers
   * known elsewhere are kept as well.
   */
  synchronized void takeOver(Presence before, boolean same) {
    // Locks this instance first and the earlier one second.
    synchronized (before) {
      for (Map.Entry<String, Known> each : before.known.entrySet()) {
        Known player = each.getValue();
        // The same Known objects are reused; those on the earlier own server are pointed at this
        // one so the next tick sees no switch.
        if (player.server.equals(before.self)) player.server = self;
        else if (!same) continue;
        known.put(each.getKey(), player);
      }
      if (same) {
        others.putAll(before.others);
        // Drops any entry under this server's own name, since self may differ from the earlier
        // self.
        others.remove(self.toLowerCase(Locale.ROOT));
        knownServers = before.knownServers;
      }
    }
  }

  /** Remembers one player standing on this server. */
  synchronized void joined(String uuid, String name) { here.put(uuid, name); }

  /** Remembers one player having left this server. */
  synchronized void left(String uuid) { here.remove(uuid); }

  /** Is the player on this server. */
  synchronized boolean isHere(String uuid) { return here.containsKey(uuid); }

  /** A copy of the players on this server, by uuid. */
  synchronized Map<String, String> here() { return new LinkedHashMap<>(here); }

  /** One heartbeat of this server; its sequence number grows with every heartbeat sent. */
  synchronized String heartbeat() {
    // Keys are n name, i instance, q sequence, s silence, m max, v version and p an array of
    // [uuid, name] pairs, the same keys parse() reads.
    JsonObject o = new JsonObject();
    o.addProperty("n", self);
    o.addProperty("i", instance);
    o.addProperty("q", ++number);
    o.addProperty("s", silence);
    o.addProperty("m", max);
    o.addProperty("v", version);
    JsonArray players = new JsonArray();
    for (Map.Entry<String, String> each : here.entrySet()) {
      JsonArray player = new JsonArray();
      player.add(new JsonPrimitive(each.getKey()));
      player.add(new JsonPrimitive(each.getValue()));
      players.add(player);
    }
    o.add("p", players);
    return o.toString();
  }

  /** Another server as its heartbeat tells of it. */
  static final class Server {
    final String name;
    final String instance;
    final long number;
    final long silence;
    final int max;
    final String version;
    final Map<String, String> players;
    /**
     * Not final because heard() and grace() set it.
     */
    long seen;

    Server(String name, String instance, long number, long silence, int max,
        String version, Map<String, String> players) {
      this.name = name;
      this.instance = instance;
      this.number = number;
      this.silence = silence;
      this.max = max;
      this.version = version;
      this.players = players;
    }
  }

  /** Reads one heartbeat, or nothing when it does not read as one. */
  static Server parse(JsonElement json) {
    // A missing key, a wrong type or a malformed uuid throws a RuntimeException, which turns the
    // whole heartbeat into null.
    try {
      JsonObject o = json.getAsJsonObject();
      String name = o.get("n").getAsString();
      if (!name.matches(NAME)) return null;
      Map<String, String> players = new LinkedHashMap<>();
      for (JsonElement each : o.getAsJsonArray("p")) {
        JsonArray player = each.getAsJsonArray();
        String playerName = player.get(1).getAsString();
        // A player name must be 1 to 64 characters with no control character or section sign;
        // UUID.fromString only runs for names that pass.
        if (players.size() < MAX_PLAYERS && playerName.matches("[^\\p{Cntrl}§]{1,64}")) {
          // Going through UUID rewrites the text in its canonical lower-case form, so lookups
          // elsewhere match.
          players.put(UUID.fromString(player.get(0).getAsString()).toString(), playerName);
        }
      }
      String version = o.get("v").getAsString();
      // Clamped: q to 0..1e15, silence to 1000..1e7 ms, max to 0..1e6; a version not matching the
      // pattern becomes "?".
      return new Server(name, o.get("i").getAsString(), (long) number(o, "q", 0, 1e15),
          (long) number(o, "s", 1_000, 1e7), (int) number(o, "m", 0, 1e6),
          version.matches("[A-Za-z0-9.\\-]{1,20}") ? version : "?", players);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * A value below least becomes least and one above most becomes most; s = 500 gives 1000, s = 5e7
   * gives 1e7, and NaN fails the comparison and gives least.
   */
  private static double number(JsonObject o, String key, double least, double most) {
    double d = o.get(key).getAsDouble();
    return d >= least ? Math.min(d, most) : least;
  }

  /**
   * The instance up to its last dot: "abc.3" gives "abc", and text with no dot is returned whole.
   */
  private static String run(String instance) {
    int dot = instance.lastIndexOf('.');
    return dot < 0 ? instance : instance.substring(0, dot);
  }

  /**
   * The text after the last dot as a number: "abc.3" gives 3; text with no dot is parsed whole,
   * and anything not a number gives 0.
   */
  private static long generation(String instance) {
    try {
      return Long.parseLong(instance.substring(instance.lastIndexOf('.') + 1));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** How a heartbeat was taken. */
  enum Heard { TAKEN, OLD, OWN_NAME, TWINS }

  /**
   * Takes in one heartbeat. An older generation of the same run, a heartbeat
   * not newer than the last one, or one from an instance that said goodbye is
   * old; another instance under a name still heard from is a twin.
   */
  synchronized Heard heard(Server server, long at) {
    // Same instance means this server's own heartbeat came back; another instance means something
    // else claims this name.
    if (server.name.equalsIgnoreCase(self)) {
      return server.instance.equals(instance) ? Heard.TAKEN : Heard.OWN_NAME;
    } else if (goodbyes.containsKey(server.instance)) {
      return Heard.OLD;
    } else {
      String key = server.name.toLowerCase(Locale.ROOT);
      Server before = others.get(key);
      boolean other = before != null && !before.instance.equals(server.instance);
      // Same run, new instance: an older generation is old; before "r.2" and server "r.1" gives
      // OLD, while "r.3" falls through and replaces it.
      if (other && run(before.instance).equals(run(server.instance))) {
        if (generation(server.instance) < generation(before.instance)) return Heard.OLD;
      } else if (other && at - before.seen <= before.silence) {
        return Heard.TWINS;
      }
      // Sequence numbers are compared only within one instance, because a new instance counts from
      // 1 again.
      if (before != null && before.instance.equals(server.instance)
          && before.number >= server.number) return Heard.OLD;
      // A new name beyond MAX_SERVERS is not stored yet still reported TAKEN; known names are
      // always refreshed.
      if (others.size() < MAX_SERVERS || before != null) {
        server.seen = at;
        others.put(key, server);
      }
      return Heard.TAKEN;
    }
  }

  /** Forgets a server that announced it stopped, and remembers its instance for a while. */
  synchronized void stopped(String name, String itsInstance, long now) {
    // Stale goodbyes are purged before the cap is checked, so the cap counts only recent ones.
    goodbyes.values().removeIf(at -> now - at > GOODBYE_MILLIS);
    if (goodbyes.size() < MAX_SERVERS) goodbyes.put(itsInstance, now);
    String key = name.toLowerCase(Locale.ROOT);
    Server server = others.get(key);
    // Removed only when the stored entry is the instance saying goodbye, so a newer instance under
    // that name stays.
    if (server != null && server.instance.equals(itsInstance)) others.remove(key);
  }

  /** Counts every other server as heard from just now. */
  synchronized void grace(long now) { for (Server server : others.values()) server.seen = now; }

  /**
   * Drops servers not heard from in time, and returns in order what changed
   * among servers and players since the last tick. {@code heard} is when
   * anything was last heard, so servers are only dropped when others could
   * have been heard meanwhile.
   */
  synchronized List<Change> tick(long now, long heard) {
    // Dropped only if silent longer than its silence and something was heard at least half a
    // silence after its last heartbeat; silence 10000, seen 0, now 12000 drops it only when heard
    // >= 5000.
    others.values().removeIf(server -> now - server.seen > server.silence
        && heard >= server.seen + server.silence / 2);
    List<Change> out = new ArrayList<>();
    Set<String> servers = new LinkedHashSet<>();
    for (Server server : others.values()) servers.add(server.name);
    // The first tick only records the baseline of servers.
    boolean first = knownServers == null;
    if (!first) {
      for (String name : servers)
        if (!knownServers.contains(name)) out.add(new Change("sync server online", name, one("server", name), null));
      for (String name : knownServers)
        if (!servers.contains(name)) out.add(new Change("sync server offline", name, one("server", name), null));
    }
    knownServers = servers;
    // Per uuid, a TreeMap of server name to player name; its first key is the alphabetically first
    // server when a player shows up on several.
    Map<String, Map<String, String>> at = new HashMap<>();
    for (Map.Entry<String, String> each : here.entrySet())
      at.computeIfAbsent(each.getKey(), k -> new TreeMap<>()).put(self, each.getValue());
    for (Server server : others.values())
      for (Map.Entry<String, String> each : server.players.entrySet())
        at.computeIfAbsent(each.getKey(), k -> new TreeMap<>()).put(server.name, each.getValue());
    for (Map.Entry<String, Map<String, String>> each : at.entrySet()) {
      Map<String, String> on = each.getValue();
      Known player = known.get(each.getKey());
      if (player == null) {
        player = new Known();
        player.server = on.keySet().iterator().next();
        player.name = on.get(player.server);
        known.put(each.getKey(), player);
        // On the first tick, players seen on other servers are recorded without a join event.
        if (!first || player.server.equals(self))
          out.add(new Change("sync join", player.server, locals(player, each.getKey()), each.getKey()));
      } else {
        // Seen again, so any quit countdown restarts.
        player.gone = 0;
        // A switch happens only when the remembered server no longer lists the player; still being
        // there alongside another server raises nothing.
        if (!on.containsKey(player.server)) {
          String from = player.server;
          player.server = on.keySet().iterator().next();
          player.name = on.get(player.server);
          Map<String, Object> locals = locals(player, each.getKey());
          locals.put("from", from);
          out.add(new Change("sync switch", player.server, locals, each.getKey()));
        }
      }
    }
    // A missing player first gets the time noticed; missing at 1000 and still missing at 4000
    // gives a quit. Math.max(1, now) keeps 0 meaning present.
    Iterator<Map.Entry<String, Known>> gone = known.entrySet().iterator();
    while (gone.hasNext()) {
      Map.Entry<String, Known> each = gone.next();
      if (at.containsKey(each.getKey())) continue;
      Known player = each.getValue();
      if (player.gone == 0) {
        player.gone = Math.max(1, now);
      } else if (now - player.gone >= SWITCH_MILLIS) {
        gone.remove();
        out.add(new Change("sync quit", player.server, locals(player, each.getKey()), each.getKey()));
      }
    }
    return out;
  }

  /**
   * A mutable map holding one entry.
   */
  private static Map<String, Object> one(String name, Object value) {
    Map<String, Object> out = new HashMap<>();
    out.put(name, value);
    return out;
  }

  /**
   * Mutable so tick() can add "from" for a switch.
   */
  private static Map<String, Object> locals(Known player, String uuid) {
    Map<String, Object> out = new HashMap<>();
    out.put("player", player.name);
    out.put("server", player.server);
    out.put("uuid", uuid);
    return out;
  }

  /** The names of the players on each server, this one included. */
  synchronized Map<String, List<String>> servers() {
    // Case-insensitive keys; this server is listed first under its own name.
    Map<String, List<String>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    out.put(self, new ArrayList<>(here.values()));
    for (Server server : others.values()) out.put(server.name, new ArrayList<>(server.players.values()));
    return out;
  }

  /** The names of every player on the network, sorted regardless of case. */
  synchronized List<Object> players() {
    // Deduplicated by uuid, and the name this server holds wins.
    Map<String, String> all = new LinkedHashMap<>(here);
    for (Server server : others.values())
      for (Map.Entry<String, String> each : server.players.entrySet())
        all.putIfAbsent(each.getKey(), each.getValue());
    List<Object> names = new ArrayList<>(all.values());
    names.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
    return names;
  }

  /** Which server a player, by uuid or name, is on, or nothing. */
  synchronized String serverOf(String who) {
    // Text of 36 characters is taken as a uuid and compared exactly against the stored lower-case
    // form; anything else is looked up by name.
    String uuid = who.length() == 36 ? who : uuidOf(who);
    if (uuid == null) return null;
    if (here.containsKey(uuid)) return self;
    for (Server server : others.values()) if (server.players.containsKey(uuid)) return server.name;
    return null;
  }

  /** The uuid of a player on the network by name, or nothing. */
  synchronized String uuidOf(String name) {
    // The first case-insensitive match wins, players of this server before others.
    for (Map.Entry<String, String> each : here.entrySet())
      if (each.getValue().equalsIgnoreCase(name)) return each.getKey();
    for (Server server : others.values())
      for (Map.Entry<String, String> each : server.players.entrySet())
        if (each.getValue().equalsIgnoreCase(name)) return each.getKey();
    return null;
  }

  /** The most players a server allows, or nothing when no such server is known. */
  synchronized Double maxOf(String name) {
    // Returned as a Double so null can mean an unknown server.
    if (name.equalsIgnoreCase(self)) return (double) max;
    Server server = others.get(name.toLowerCase(Locale.ROOT));
    return server == null ? null : (double) server.max;
  }

  /** One line per server: its players, and for the others their version and when they were last heard. */
  synchronized List<String> describe(long now) {
    List<String> out = new ArrayList<>();
    out.add(self + " (this server): " + here.size() + "/" + max + " players");
    // Copying into a TreeMap sorts servers by their lower-cased names.
    for (Server server : new TreeMap<>(others).values())
      out.add(server.name + ": " + server.players.size() + "/" + server.max + " players, HyperSync "
          + server.version + ", heard " + Math.max(0, (now - server.seen) / 1_000) + " s ago");
    return out;
  }

  /** A change among the players and servers of the network, with the event to run and its locals. */
  static final class Change {
    final String event;
    /**
     * The server name for every event; uuid is null for server events.
     */
    final String key;
    final Map<String, Object> locals;
    final String uuid;

    Change(String event, String key, Map<String, Object> locals, String uuid) {
      this.event = event;
      this.key = key;
      this.locals = locals;
      this.uuid = uuid;
    }
  }

  /**
   * gone is 0 while the player is present, and otherwise the time they were first found missing.
   */
  private static final class Known {
    String name;
    String server;
    long gone;
  }
}
