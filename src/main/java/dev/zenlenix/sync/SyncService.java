/*
 * Keeps a local cache of shared values, lists, sets, boards, scores, cooldowns and dailies held in
 * Redis, and moves changes and messages between servers over one pub/sub channel. Reads go out on
 * the read worker and reach the cache through fetch, send and apply; apply refuses a reply when a
 * change was made here after the read was sent. Writes go through Change.queue on the write
 * worker: they show in the cache at once and settle when Redis answers. Every write script first
 * compares its sequence number with the guard key, so a write sent again is applied once, and it
 * then publishes an invalidation that other servers turn into a fresh read. Connection state,
 * resyncs, heartbeats, presence and timed waits all run on one timer thread, and a replacing
 * service takes over the cache, the name lists, the unwritten names and any undos left on this
 * one.
 */
package dev.zenlenix.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.sync.redis.CommandWorker;
import dev.zenlenix.sync.redis.Op;
import dev.zenlenix.sync.redis.RedisConnection;
import dev.zenlenix.sync.redis.Resp;
import dev.zenlenix.sync.redis.Subscriber;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import java.util.function.UnaryOperator;

/**
 * The link between this server and Redis: three connections (writes, reads
 * and the listener on the bus) and a cache of the shared things.
 */
public final class SyncService {

	/** One row of a board, as handed to scripts. */
	public static final class Row {
		/** The name saved for the member, or the member itself. */
		public final String name;
		/** Its score. */
		public final double score;

		Row(String name, double score) {
			this.name = name;
			this.score = score;
		}
	}

	/** Score and rank of one member on a board. */
	public static final class Place {
		/** The score, or null if the member is not on the board. */
		public final Double score;
		/** The place it is in, from 1, or null when not on the board. */
		public final Long rank;

		Place(Double score, Long rank) {
			this.score = score;
			this.rank = rank;
		}
	}

	/** The JSON texts that make up one cached list or set, next to their decoded values. */
	private static final class Elements {
		/** The elements as JSON, as Redis holds them. */
		final List<String> json;
		/** The same elements, decoded. */
		final List<Object> values;

		/**
		 * Both lists are kept index for index: values.get(i) is the decoding of json.get(i).
		 * joined, union and without rely on that pairing when they copy elements across.
		 */
		Elements(List<String> json, List<Object> values) {
			this.json = json;
			this.values = values;
		}

		/** The empty list or set. */
		static final Elements NONE = new Elements(new ArrayList<>(), new ArrayList<>());

		/** The elements of a cached value, or none if it holds none. */
		static Elements of(Object value) {
			// A cached value that is not Elements (null, a missing value, or a value of another
			// kind) counts as empty, so push and remove build on nothing rather than failing.
			return value instanceof Elements ? (Elements) value : NONE;
		}

		/** Decodes what Redis handed over and drops whatever is not a HyperSync value. */
		static Elements decode(List<String> json) {
			List<String> kept = new ArrayList<>(json.size());
			List<Object> values = new ArrayList<>(json.size());
			for (String each : json) {
				// A text that decodes to null is dropped from both lists together, so the two
				// lists stay aligned and still have equal length.
				Object value = SyncCodec.decode(each);
				if (value != null) {
					kept.add(each);
					values.add(value);
				}
			}
			return new Elements(kept, values);
		}

		/** What these elements count for in the cache. */
		long size() {
			long size = 0;
			// Each element counts its JSON length in characters plus 16; for example, three
			// elements of 10 characters count 3 × (10 + 16) = 78.
			for (String each : json) size += each.length() + 16;
			return size;
		}
	}

	/** One cached thing. */
	private static final class Entry {
		/** The value, or null when it is missing. */
		Object value;
		/** What the cache counts for it (see {@code SyncService#sizeOf}). */
		long size;
		/** When it runs out, in {@code System.nanoTime()}, or zero for never. */
		long expires;
		/** Whether the value is known. */
		boolean loaded;
		/** Changes made to it here, so a read of Redis can tell whether it is out of date. */
		long writes;
		/** Changes not answered yet; a read does not overwrite the value while there are any. */
		int pending;
		/** When it was last read or changed here. */
		volatile long lastRead = System.nanoTime();
		/** Whether it stays cached while idle. */
		volatile boolean pinned;
		/** Whether a read was skipped while changes were pending, so it is read again once they settle. */
		boolean dirty;
		/** The server whose change asked for that read. */
		String dirtyFrom;

		/** The value, or null once its timer ran out. */
		Object now() {
			// Zero means no timer. Comparing the difference with zero, rather than the two values,
			// stays correct if nanoTime wraps around. Once the deadline passes, the value still
			// sits in the field but reads as null.
			return expires != 0 && System.nanoTime() - expires >= 0 ? null : value;
		}
	}

	/** The player-owned names of one kind, the oldest first. */
	private static final class RecentNames {
		/** Names mapped to when they were last used here, or zero when they came from Redis. */
		private final LinkedHashMap<String, Long> names = new LinkedHashMap<>();

		/** Remembers a name as the newest, and forgets the oldest if there are too many. */
		synchronized void note(String name) {
			names.remove(name);
			// OR-ing 1 makes the stamp odd and therefore never zero, because zero marks a name
			// that only came from Redis.
			names.put(name, System.nanoTime() | 1);
			trim();
		}

		/** Takes the names Redis holds, newest first, keeping those used here lately as the newest. */
		synchronized void load(List<String> fromRedis) {
			Map<String, Long> before = new LinkedHashMap<>(names);
			names.clear();
			// Redis hands the names newest first (ZREVRANGE), so inserting them from the end of
			// the list puts the oldest first in insertion order, the order that trim and all()
			// expect.
			for (int i = fromRedis.size() - 1; i >= 0; i--) names.put(fromRedis.get(i), 0L);
			long now = System.nanoTime();
			// Names noted here within the last IDLE_NANOS move to the end as the newest and keep
			// their stamps. Older local names, and names that only came from Redis, survive only
			// if Redis still lists them.
			for (Map.Entry<String, Long> each : before.entrySet())
				if (each.getValue() != 0 && now - each.getValue() < IDLE_NANOS) {
					names.remove(each.getKey());
					names.put(each.getKey(), each.getValue());
				}
			trim();
		}

		private void trim() {
			// Removes from the front, where the oldest names are, until at most MOST_PLAYER_NAMES
			// remain; for example, 1003 names lose their three oldest.
			Iterator<String> i = names.keySet().iterator();
			while (names.size() > MOST_PLAYER_NAMES && i.hasNext()) {
				i.next();
				i.remove();
			}
		}

		/** The names, the oldest first. */
		synchronized List<String> all() {
			// Hands back a copy, so callers can iterate without holding the lock while note or
			// load changes the map.
			return new ArrayList<>(names.keySet());
		}
	}

	/** One read of Redis for a thing, done again when asked for while it was out. */
	private static final class Fetch {
		/** Whether it is to be read again once it is back. */
		boolean again;
		/** The server whose change asked for it. */
		String from;
		/** What runs once it is read. */
		List<Runnable> then;
	}

	/** How long a thing stays cached when nothing reads or changes it. */
	private static final long IDLE_NANOS = TimeUnit.MINUTES.toNanos(10);

	/** What may wait for the write connection. */
	private static final long QUEUE_BYTES = 32 << 20;
	/** What may wait for the read connection. */
	private static final long READ_QUEUE_BYTES = 64 << 20;

	/** Names of an index read at most at once. */
	private static final int MOST_NAMES = 20_000;
	/** Player names of one kind remembered here. */
	private static final int MOST_PLAYER_NAMES = 1_000;

	/** Added to what is left of the day, so a daily outlives it. */
	private static final long DAY_AFTER = TimeUnit.HOURS.toMillis(26);

	/**
	 * The kinds whose names sit in an open set index, prefix + "idx:" + code, which loadIndexes
	 * samples and caches. Scores have no index of their own here.
	 */
	private static final Ref.Kind[] OPEN_KINDS = {
			Ref.Kind.VALUE,
			Ref.Kind.LIST,
			Ref.Kind.SET,
			Ref.Kind.BOARD,
			Ref.Kind.COOLDOWN,
			Ref.Kind.DAILY};

	/**
	 * The kinds a player can own. Their names sit in a sorted index, prefix + "pidx:" + code,
	 * scored by stamp(). Boards are left out because a player's place on a board is a SCORE ref,
	 * made for each cached board in ofPlayer.
	 */
	private static final Ref.Kind[] PLAYER_KINDS = {
			Ref.Kind.VALUE,
			Ref.Kind.LIST,
			Ref.Kind.SET,
			Ref.Kind.COOLDOWN,
			Ref.Kind.DAILY};

	/** For commands whose answer does not matter. */
	private static final Op.Done IGNORE = new Op.Done() {
		public void done(List<Object> replies) {}

		public void failed(String why) {}
	};

	/** The service that replaced this one, set once it exists. */
	private SyncService successor;

	/** Runs once this service is closed. */
	Runnable afterClosing = () -> {};

	final Settings settings;
	final Presence presence;
	private final Platform platform;
	private final String prefix;
	/** {@code <p>bus:<db>}, where changes and messages are published. */
	private final String channel;
	/**
	 * Names the guard key and the pop keys. A message whose instance starts with run plus a dot
	 * counts as this server's own in heard.
	 */
	private final String run;
	/**
	 * run.generation, so a replacing service publishes under a new instance and still recognises
	 * the messages of the earlier ones as its own.
	 */
	private final String instance;
	/** {@code <p>seq:<run>}, where every write takes its number. */
	private final String guard;
	/**
	 * Writes are bounded by settings.queueSize and carry numbered ops. Reads have no count limit
	 * but a byte limit, and they also carry heartbeats, probes, name writes and the goodbye.
	 */
	private final CommandWorker writes, reads;
	private final Subscriber listener;
	/**
	 * One daemon thread runs every periodic and delayed task, so those tasks never run at the same
	 * time as one another.
	 */
	private final ScheduledThreadPoolExecutor timer;
	/** Everything cached; shared with a service that replaces this one. */
	private final Map<Ref, Entry> cache;
	/**
	 * The sum of entry sizes as set by count. It is shared with a successor, together with the
	 * cache it describes.
	 */
	private final AtomicLong cacheBytes;
	/** Reads in flight. */
	private final Map<Ref, Fetch> fetches = new HashMap<>();
	/**
	 * Boards that already have a refresh scheduled, so a burst of changes to one board schedules
	 * only one refresh.
	 */
	private final Set<String> boardsDue = ConcurrentHashMap.newKeySet();
	/** The player-owned names of each kind. */
	private final Map<Ref.Kind, RecentNames> playerNames;
	/** When each kind of warning was last given, so each is given at most once a minute. */
	private final Map<String, AtomicLong> said = new ConcurrentHashMap<>();
	/**
	 * Set while a heartbeat is scheduled after playersChanged, so many joins and leaves within 100
	 * ms send one heartbeat.
	 */
	private final AtomicBoolean heartbeatSoon = new AtomicBoolean();
	/**
	 * Lock for connected, resyncing, resyncAgain and everConnected, so connectionDown and resynced
	 * cannot interleave their updates.
	 */
	private final Object state = new Object();
	private boolean resyncing;
	private boolean resyncAgain;
	private boolean everConnected;
	private volatile boolean connected;
	private volatile boolean closed;
	/** What went wrong last on a connection. */
	private volatile String trouble = "not connected yet";
	/** The version of the connected Redis, or {@code ?}. */
	private volatile String redisVersion = "?";
	/** Whether the first connection was made, so presence can be judged. */
	private volatile boolean presenceReady;
	/** Whether this server is saying goodbye, so no heartbeat is sent any more. */
	private volatile boolean leaving;
	/** When this server last heard its own heartbeat or probe come back over the bus. */
	private volatile long echo;
	/** How far the clock of Redis is ahead of {@code millis()}, or null while unknown. */
	private volatile Long clockAhead;
	/** Player names not written to Redis yet. */
	private final Map<String, String> unwritten;
	/** How often the bus is probed. */
	private final long probeMillis;
	/** Lines of scripts that wait for an answer. */
	private final Set<Wait> waits = ConcurrentHashMap.newKeySet();
	/** Changes to take back that came after this service was closed, for its successor. */
	private final List<Consumer<SyncService>> undos = new ArrayList<>();

	/** Builds the connections. Does nothing on the network until {@code SyncService#start()}. */
	SyncService(Settings settings, Platform platform, Presence presence, String run, int generation,
			CommandWorker.Rest rest, SyncService before) {
		this.settings = settings;
		this.platform = platform;
		this.presence = presence;
		this.prefix = settings.prefix;
		this.run = run;
		// The instance is run.generation; the guard is per run, so every generation of one run
		// shares one sequence of write numbers.
		this.instance = run + "." + generation;
		this.guard = prefix + "seq:" + run;
		this.channel = prefix + "bus:" + settings.redis.database;
		// When replacing a service, the cache, its byte count, the player name lists and the
		// unwritten names are taken over rather than rebuilt, so a reload keeps what is already
		// known.
		this.cache = before == null ? new ConcurrentHashMap<>() : before.cache;
		this.cacheBytes = before == null ? new AtomicLong() : before.cacheBytes;
		this.playerNames = before == null ? new ConcurrentHashMap<>() : before.playerNames;
		this.unwritten = before == null ? new ConcurrentHashMap<>() : before.unwritten;
		// Everyone presence.here() lists is added to the names still to write, so they reach Redis
		// once connected.
		this.unwritten.putAll(presence.here());
		// Probes run at most every 5 seconds, even when heartbeats are rarer. For example,
		// heartbeat 15000 probes every 5000; heartbeat 3000 gives 3000, and start then schedules
		// no separate probe.
		this.probeMillis = Math.min(settings.heartbeatMillis, 5_000);
		String label = "hypersync-" + settings.serverName;
		CommandWorker.Listener commands = new CommandWorker.Listener() {
			public void up(CommandWorker worker, RedisConnection connection) throws IOException {
				workerUp(worker, connection);
			}

			public void down(CommandWorker worker, String why, boolean lost) {
				connectionDown(why);
			}

			public void mistake(Throwable e) {
				SyncService.this.mistake(e);
			}
		};
		this.writes = new CommandWorker(settings.redis, label + "-write", settings.queueSize, QUEUE_BYTES, commands);
		this.reads = new CommandWorker(settings.redis, label + "-read", Integer.MAX_VALUE, READ_QUEUE_BYTES, commands);
		this.listener = new Subscriber(settings.redis, label + "-listen", channel, new Subscriber.Listener() {
			public void up() {
				changed();
			}

			// When the listener falls, both command workers are nudged as well, and the service
			// counts as disconnected until all three are up and a resync has finished.
			public void down(String why, boolean lost) {
				writes.nudge();
				reads.nudge();
				connectionDown(why);
			}

			public void message(byte[] message) {
				heard(message);
			}

			public void mistake(Throwable e) {
				SyncService.this.mistake(e);
			}
		});
		this.timer = new ScheduledThreadPoolExecutor(1, task -> {
			Thread thread = new Thread(task, "hypersync-timer");
			thread.setDaemon(true);
			return thread;
		});
		// With this policy, cancelled tasks leave the timer's queue at once instead of staying
		// there until their delay is over.
		this.timer.setRemoveOnCancelPolicy(true);
		// changes still waiting from the service this one replaces
		writes.carry(rest);
		// Undos kept by the closed service run against this one now. Setting successor in the same
		// block, under the lock of the old list, makes any later undo forward here rather than add
		// to a list that is already drained.
		if (before != null) synchronized (before.undos) {
			before.successor = this;
			for (Consumer<SyncService> back : before.undos) try {
				back.accept(this);
			} catch (RuntimeException e) {
				say("undo", "A change that came too late could not be taken back: " + e.getMessage());
			}
			before.undos.clear();
		}
	}

	/** Starts the connections and the timers. */
	void start() {
		writes.start();
		reads.start();
		listener.start();
		// Each connection's watch runs every 250 ms on the timer thread.
		every(250, () -> {
			writes.watch();
			reads.watch();
			listener.watch();
		});
		every(settings.heartbeatMillis, this::heartbeat);
		// A separate probe runs only when probes are due more often than heartbeats, since an own
		// heartbeat coming back also counts as an echo.
		if (probeMillis < settings.heartbeatMillis) every(probeMillis, this::probe);
		every(settings.refreshMillis, this::refresh);
		every(60_000, this::sweep);
	}

	private void every(long millis, Runnable task) {
		// With a fixed delay, a slow run pushes the next one back instead of piling runs up; the
		// first run comes one period after start.
		timer.scheduleWithFixedDelay(() -> safely(task), millis, millis, TimeUnit.MILLISECONDS);
	}

	private void later(long millis, Runnable task) {
		try {
			// The timer refuses new tasks after close calls shutdownNow, and such a task is
			// dropped.
			timer.schedule(() -> safely(task), millis, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			// the timer was shut down
		}
	}

	/** Keeps one failing task from taking the timer down. */
	private void safely(Runnable task) {
		try {
			// Tasks still queued when the service closes do nothing. Catching every Throwable
			// matters because a periodic task that throws is never run again by
			// ScheduledThreadPoolExecutor.
			if (!closed) task.run();
		} catch (Throwable e) {
			mistake(e);
		}
	}

	/** Reports something that should never happen. */
	private void mistake(Throwable e) {
		// Only the exception and its first stack frame are reported, through say, so a recurring
		// mistake is logged at most once a minute.
		StackTraceElement at = e.getStackTrace().length > 0 ? e.getStackTrace()[0] : null;
		say("mistake", "Something went wrong inside HyperSync (please report it): " + e
				+ (at == null ? "" : " at " + at));
	}

	/** Warns, at most once a minute for each kind. */
	void say(String kind, String line) {
		// OR-ing 1 keeps the timestamp off zero, because zero marks a kind that was never said.
		long now = System.nanoTime() | 1;
		// Kinds such as "read " + ref can be many. Beyond 1000 the whole map is cleared, which
		// also lets each cleared kind warn again at once.
		if (said.size() > 1_000) said.clear();
		AtomicLong last = said.computeIfAbsent(kind, k -> new AtomicLong());
		long before = last.get();
		// compareAndSet lets only one of several racing threads print. For example, a second call
		// 30 seconds after the first finds less than a minute passed and stays quiet.
		if ((before == 0 || now - before > TimeUnit.MINUTES.toNanos(1)) && last.compareAndSet(before, now))
			platform.warn(clean(settings.redis.redact(line)));
	}

	/** The service now in use, which may have replaced this one. */
	private SyncService live() {
		// Falls back to this service when the platform names no current one.
		SyncService now = platform.current();
		return now == null ? this : now;
	}

	/** Sends out what is left and lets go; what was not sent is handed back. */
	CommandWorker.Rest close(long flushMillis, boolean goodbye) {
		try {
			// While connected, close first waits up to flushMillis for the queued writes to go
			// out.
			if (connected) writes.flush(flushMillis);
			// The goodbye deletes this server's heartbeat key and publishes an "x", so other
			// servers mark it stopped at once. leaving is set first, so no heartbeat or probe
			// follows and writes the key again.
			if (goodbye && connected) {
				leaving = true;
				List<byte[][]> commands = new ArrayList<>();
				commands.add(Resp.command("DEL", prefix + "srv:" + settings.serverName.toLowerCase(Locale.ROOT)));
				commands.add(Resp.command("PUBLISH", channel, bus("x").toString()));
				reads.submit(Op.optional(commands, 0, IGNORE));
				reads.flush(Math.min(1_000, flushMillis));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// closed is set before the connections close, so their down callbacks return without
		// warning and queued timer tasks skip.
		closed = true;
		timer.shutdownNow();
		listener.close();
		reads.close();
		// What the write worker did not send is handed back, for the next service to carry.
		CommandWorker.Rest rest = writes.close();
		afterClosing.run();
		// Every open wait is given up, and each hands null to its script. The set is copied
		// because giveUp removes from it.
		for (Wait wait : new ArrayList<>(waits)) wait.giveUp();
		return rest;
	}

	/** Whether every connection is up and in step. */
	public boolean isConnected() {
		return connected;
	}

	/** Changes still waiting to be answered. */
	public int queued() {
		return writes.pending();
	}

	/** The version of the connected Redis, or {@code ?}. */
	String redisVersion() {
		return redisVersion;
	}

	/** What went wrong last on a connection. */
	String trouble() {
		return trouble;
	}

	/** Things cached. */
	int cached() {
		return cache.size();
	}

	/** What they are counted as. */
	long cachedBytes() {
		return cacheBytes.get();
	}

	/** What they take up, counted again. */
	long countedAgain() {
		long sum = 0;
		// Counts every entry again from its value, under its lock. An entry of size 0 was
		// forgotten or never counted and adds nothing, so the sum can be compared with
		// cachedBytes.
		for (Entry entry : cache.values()) synchronized (entry) {
			// The 100 is the same per-entry overhead that count adds.
			sum += entry.size == 0 ? 0 : 100 + sizeOf(entry.value);
		}
		return sum;
	}

	/** Whether a player-owned name of this kind is remembered. */
	boolean knowsName(Ref.Kind kind, String name) {
		return recentNames(kind).all().contains(name);
	}

	/** How many player-owned names of this kind are remembered. */
	int playerNameCount(Ref.Kind kind) {
		return recentNames(kind).all().size();
	}

	// — the connections ———————————————————————————————————————————————————————

	/** A command connection came up; the write connection also learns the version and clock of Redis. */
	private void workerUp(CommandWorker worker, RedisConnection connection) throws IOException {
		if (worker == writes) {
			// Only the write worker asks INFO, and it does so synchronously while the connection
			// comes up, before any queued op.
			Object info = connection.call(Resp.command("INFO", "server"));
			String text = info instanceof byte[] ? Resp.text(info) : "";
			// Takes the value after "redis_version:" from the INFO lines, which may end in \r\n or
			// \n.
			for (String line : text.split("\\r?\\n"))
				if (line.startsWith("redis_version:"))
					redisVersion = clean(line.substring("redis_version:".length()).trim());
			// A version starting with a digit from 0 to 4 and a dot is warned about, at most once
			// a minute.
			if (redisVersion.matches("[0-4]\\..*"))
				say("old", "Redis " + redisVersion + " is older than 5.0, which HyperSync needs; expect errors.");
			// The time is taken before TIME is sent, so readClock can reject a reply that took
			// more than 500 ms. clockAhead is cleared first, so a rejected reply leaves it
			// unknown.
			long asked = millis();
			clockAhead = null;
			readClock(connection.call(Resp.command("TIME")), asked);
		}
		// Every connection coming up tries a resync; changed starts one only when all three are
		// up.
		changed();
	}

	/** Takes the answer to {@code TIME}, unless it came too late to tell the clock by. */
	private void readClock(Object time, long asked) {
		long now = millis();
		// A round trip over 500 ms, or a reply that is not a pair, leaves clockAhead as it is.
		if (now - asked > 500 || !(time instanceof List) || ((List<?>) time).size() != 2) return;
		try {
			long seconds = Long.parseLong(Resp.text(((List<?>) time).get(0)));
			// TIME answers seconds and microseconds. For example, [1000, 250000] read at millis()
			// 40 gives 1_000_000 + 250 − 40 = 1_000_210, which is how far Redis' wall clock in ms
			// is ahead of the local monotonic clock.
			clockAhead = seconds * 1_000 + Long.parseLong(Resp.text(((List<?>) time).get(1))) / 1_000 - now;
		} catch (NumberFormatException e) {
			// not a time; the clock stays as it was
		}
	}

	private void askClock() {
		long asked = millis();
		submitRead(Op.optional(Collections.singletonList(Resp.command("TIME")), 1_000, new Op.Done() {
			public void done(List<Object> replies) {
				readClock(replies.get(0), asked);
			}

			public void failed(String why) {}
		}));
	}

	private void connectionDown(String why) {
		boolean was;
		// connected is cleared under the state lock, so a resynced running at the same moment
		// cannot set it back after this.
		synchronized (state) {
			trouble = why;
			was = connected;
			connected = false;
		}
		if (closed) return;
		// Only a fall from connected warns every time and fires "sync disconnect" on the main
		// thread. Before the first connection, or while reconnecting, the "connect" warning is
		// limited to once a minute.
		if (was) {
			platform.warn("Lost Redis (" + settings.redis + "): " + clean(why)
					+ ". Shared values stay as they were; changes wait until it is back.");
			platform.mainAlways(() -> platform.fire("sync disconnect", "", new HashMap<>(), null));
		} else {
			say("connect", "Cannot reach Redis (" + settings.redis + "): " + why + ". HyperSync keeps trying.");
		}
	}

	private boolean allUp() {
		return writes.isUp() && reads.isUp() && listener.isUp();
	}

	/** A connection came up; everything cached is read again once all are up. */
	private void changed() {
		// Only one resync runs at a time. A connection that comes up during one sets resyncAgain,
		// so resynced runs another pass that also sees changes made while it was down.
		synchronized (state) {
			if (closed || !allUp()) return;
			if (resyncing) {
				resyncAgain = true;
				return;
			}
			resyncing = true;
		}
		resync();
	}

	private void resync() {
		loadIndexes(() -> {
			// left starts at 1 for the loop itself and grows once per fetch and once for
			// loadServers. resynced therefore runs once, after the last of these, and never before
			// the final one.run() below.
			AtomicInteger left = new AtomicInteger(1);
			Runnable one = () -> {
				if (left.decrementAndGet() == 0) resynced();
			};
			// the things of the players online are read too
			for (String uuid : presence.here().keySet()) for (Ref ref : ofPlayer(uuid)) if (entry(ref, false) == null) break;
			// The loop above made entries for the things of online players, each player's list
			// stopping at the first ref the full cache refuses. This loop reads them along with
			// everything else cached, counting up before each fetch.
			for (Ref ref : new ArrayList<>(cache.keySet())) {
				left.incrementAndGet();
				fetch(ref, null, one);
			}
			left.incrementAndGet();
			loadServers(one);
			one.run();
		});
	}

	private void resynced() {
		boolean again = false;
		boolean fire = false;
		boolean first;
		synchronized (state) {
			first = !everConnected;
			// If another connection came up meanwhile and all are still up, everything is read
			// once more before the connection is announced.
			if (resyncAgain && allUp()) {
				again = true;
			} else {
				resyncing = false;
				// Announces only the change from not connected to connected, and only with all
				// three connections up and the service open. everConnected chooses between the
				// "Connected" and the "back" wording.
				fire = !connected && allUp() && !closed;
				connected |= fire;
				everConnected |= fire;
			}
			resyncAgain = false;
		}
		if (again) {
			resync();
		} else if (fire) {
			// Forgets when "connect" was last said, so the next failure to connect is told at
			// once.
			said.remove("connect");
			presence.grace(millis());
			// echo starts at now, so presenceChanges does not judge the bus by an echo from before
			// the outage.
			echo = millis();
			presenceReady = true;
			platform.info((first ? "Connected to Redis " : "Redis is back: ") + redisVersion + " at " + settings.redis
					+ " as \"" + settings.serverName + "\""
					+ (first ? ", " + cache.size() + " shared thing(s) loaded." : "."));
			heartbeat();
			writeNames();
			platform.mainAlways(() -> platform.fire("sync connect", "", new HashMap<>(), null));
		}
	}

	/** Reads the indexes of shared names, caching the open ones and remembering the player-owned ones. */
	private void loadIndexes(Runnable then) {
		// SRANDMEMBER with a positive count hands back up to that many distinct random names, so a
		// huge index is sampled rather than read whole. The extra one lets an index larger than
		// max-cached run into the full check.
		int most = Math.min(settings.maxCached, MOST_NAMES) + 1;
		List<byte[][]> commands = new ArrayList<>();
		for (Ref.Kind kind : OPEN_KINDS) commands.add(Resp.command("SRANDMEMBER", prefix + "idx:" + kind.code, most));
		// The newest 1000 names of each player kind, since their scores are the stamps from
		// stamp().
		for (Ref.Kind kind : PLAYER_KINDS) commands.add(Resp.command("ZREVRANGE", prefix + "pidx:" + kind.code, 0, MOST_PLAYER_NAMES - 1));
		submitRead(new Op(commands, false, 0, new Op.Done() {
			public void done(List<Object> replies) {
				int at = 0;
				for (Ref.Kind kind : OPEN_KINDS) for (String name : names(replies.get(at++))) {
					// A daily is cached under today's name, name@date.
					Ref ref = new Ref(kind, kind == Ref.Kind.DAILY ? today(name) : name, null);
					// A name not yet cached is refused when cacheBytes is over 80% of max-cache-mb
					// (for example 80 MiB of 100), or when entry finds no room. Either stops that
					// kind with the warning, and the loop moves on to the next kind. A name
					// already cached only gets pinned.
					if (!cache.containsKey(ref)
							&& cacheBytes.get() > settings.maxCacheBytes / 10 * 8
							|| entry(ref, true) == null) {
						say("full", "There is more shared than is remembered here (max-cached-values "
								+ settings.maxCached + ", max-cache-mb " + settings.maxCacheBytes / 1024 / 1024
								+ "); the rest is read when a script first asks for it.");
						break;
					}
				}
				// The replies come in the order the commands were added: the open kinds first,
				// then the player kinds.
				for (Ref.Kind kind : PLAYER_KINDS) recentNames(kind).load(names(replies.get(at++)));
				// then runs whether the read worked or failed, so a resync or refresh always goes
				// on.
				then.run();
			}

			public void failed(String why) {
				if (!closed) say("index", "The list of shared names could not be read (" + why + ").");
				then.run();
			}
		}));
	}

	/** The names in a reply, without those that are not valid names. */
	private static List<String> names(Object reply) {
		List<String> out = new ArrayList<>();
		// Drops replies that are not text and names that validName refuses.
		if (reply instanceof List) for (Object each : (List<?>) reply) {
			String name = Resp.text(each);
			if (name != null && validName(name)) out.add(name);
		}
		return out;
	}

	/** Whether a name is not empty, at most 220 characters and has no control characters. */
	private static boolean validName(String name) {
		if (name.isEmpty() || name.length() > 220) return false;
		// Any character below U+0020, such as tab or newline, makes the name invalid.
		for (int i = 0; i < name.length(); i++) if (name.charAt(i) < ' ') return false;
		return true;
	}

	private RecentNames recentNames(Ref.Kind kind) {
		return playerNames.computeIfAbsent(kind, k -> new RecentNames());
	}

	/** Remembers a player-owned name as the newest. */
	private void notePlayerName(Ref.Kind kind, String name) {
		recentNames(kind).note(name);
	}

	/** The things a player may own, by the remembered names and cached boards, at most 2000. */
	private List<Ref> ofPlayer(String uuid) {
		List<Ref> refs = new ArrayList<>();
		// Player-owned refs take the uuid as owner, while a board ref is turned into a SCORE ref
		// whose owner is "p:" + uuid, the same member form the SCORE script resolves names to.
		for (Ref.Kind kind : PLAYER_KINDS) for (String name : recentNames(kind).all())
			refs.add(new Ref(kind, kind == Ref.Kind.DAILY ? today(name) : name, uuid));
		for (Ref board : cache.keySet())
			if (board.kind == Ref.Kind.BOARD) refs.add(new Ref(Ref.Kind.SCORE, board.name, "p:" + uuid));
		// Keeps the first 2000: the player kinds come in the order of PLAYER_KINDS and the boards
		// last, so board scores are the first to be cut. The sub-list is a view of refs.
		return refs.size() > 2_000 ? refs.subList(0, 2_000) : refs;
	}

	/** Reads the last heartbeat of every known server, and drops the ones that are gone from the index. */
	private void loadServers(Runnable then) {
		submitRead(Op.of(Resp.command("SMEMBERS", prefix + "idx:srv"), new Op.Done() {
			public void done(List<Object> replies) {
				List<String> names = names(replies.get(0));
				if (names.isEmpty()) {
					then.run();
					return;
				}
				List<byte[][]> commands = new ArrayList<>();
				for (String name : names) {
					commands.add(Resp.command("GET", prefix + "srv:" + name));
					commands.add(Resp.command("PTTL", prefix + "srv:" + name));
				}
				submitRead(new Op(commands, false, 0, new Op.Done() {
					public void done(List<Object> found) {
						for (int i = 0; i < names.size(); i++) {
							// A server listed in the index whose heartbeat key has expired is
							// removed from the index.
							if (found.get(2 * i) == null) {
								submitRead(Op.optional(Collections.singletonList(
										Resp.command("SREM", prefix + "idx:srv", names.get(i))), 0, IGNORE));
							} else {
								Object left = found.get(2 * i + 1);
								// The PTTL reply tells how long the heartbeat has left, so
								// heardHeartbeat can estimate when it was written. A reply that is
								// not a number counts as 0.
								heardHeartbeat(SyncCodec.parse(Resp.text(found.get(2 * i))), false,
										left instanceof Long ? (Long) left : 0);
							}
						}
						// then runs only after every server in this batch was handled, and also
						// after either read fails.
						then.run();
					}

					public void failed(String why) {
						then.run();
					}
				}));
			}

			public void failed(String why) {
				then.run();
			}
		}));
	}

	/** Hands a read over, or gives it up when it cannot be taken. */
	private void submitRead(Op op) {
		// A read the worker refuses is given up at once, with a reason that tells a stopped
		// service from a full read queue.
		if (!reads.submit(op))
			op.giveUp(closed ? "HyperSync stopped" : "too much is waiting to be read");
	}

	/** The entry of a thing, made if needed, or null while the cache is full. */
	private Entry entry(Ref ref, boolean pin) {
		Entry entry = cache.get(ref);
		if (entry == null) {
			// The cap on entries is checked only for refs not yet cached.
			if (cache.size() >= settings.maxCached) return null;
			entry = new Entry();
			// putIfAbsent keeps the entry of a thread that raced ahead, so both threads use the
			// same one.
			Entry before = cache.putIfAbsent(ref, entry);
			entry = before == null ? entry : before;
		}
		// Pinning is only ever set here; apply is what unpins an open thing found missing or
		// empty.
		if (pin) entry.pinned = true;
		return entry;
	}

	/** {@code SyncService#entry(Ref,boolean)}, making room first when the cache is full. */
	private Entry roomFor(Ref ref, boolean pin) {
		Entry entry = entry(ref, pin);
		// One try after makeRoom. The result can still be null when every entry has pending
		// changes, since makeRoom skips those.
		if (entry == null) {
			makeRoom();
			entry = entry(ref, pin);
		}
		return entry;
	}

	// — reading ———————————————————————————————————————————————————————————————

	/**
	 * What is known of a thing now, without waiting. When it is not known
	 * yet, it is read from Redis and null is handed back meanwhile.
	 */
	public Object read(Ref ref) {
		Entry entry = cache.get(ref);
		if (entry == null) {
			// A miss makes an unloaded entry and starts a read, but hands back null now; a later
			// call sees the value once apply stored it.
			if (roomFor(ref, false) != null) fetch(ref, null, null);
			return null;
		}
		boolean loaded;
		Object value;
		synchronized (entry) {
			// Touching lastRead keeps the entry from sweep and from makeRoom.
			entry.lastRead = System.nanoTime();
			loaded = entry.loaded;
			// The copy keeps a script from changing what is cached, and now() hands back null once
			// the timer ran out.
			value = copy(entry.now());
		}
		if (!loaded) {
			boolean asked;
			// Starts a read only if none is in flight. Calling fetch for a ref that is in flight
			// would mark it to be read again for nothing.
			synchronized (fetches) {
				asked = fetches.containsKey(ref);
			}
			if (!asked) fetch(ref, null, null);
		}
		return value;
	}

	/** Whether the value of a thing is known; asks for it if not. */
	public boolean isLoaded(Ref ref) {
		// read is called first, so asking about an unknown thing also starts loading it.
		read(ref);
		Entry entry = cache.get(ref);
		if (entry == null) return false;
		synchronized (entry) {
			return entry.loaded;
		}
	}

	/** Milliseconds left on a thing, or -1 if it is missing or does not expire. */
	public long left(Ref ref) {
		read(ref);
		Entry entry = cache.get(ref);
		if (entry == null) return -1;
		synchronized (entry) {
			// The time left is cut to whole milliseconds; for example, 2_500_000 ns left gives 2.
			return entry.now() == null || entry.expires == 0 ? -1 : Math.max(0, (entry.expires - System.nanoTime()) / 1_000_000);
		}
	}

	/** A copy of a value for scripts, so they cannot change what is cached. */
	private static Object copy(Object value) {
		// Lists and sets are copied element by element, and map keys become strings. Other values
		// are handed back as they are: strings, numbers and booleans are immutable, and Row and
		// Place have only final fields.
		if (value instanceof Elements) return copy(((Elements) value).values);
		if (value instanceof List) {
			List<Object> out = new ArrayList<>(((List<?>) value).size());
			for (Object each : (List<?>) value) out.add(copy(each));
			return out;
		}
		if (value instanceof Map) {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<?, ?> each : ((Map<?, ?>) value).entrySet()) out.put(String.valueOf(each.getKey()), copy(each.getValue()));
			return out;
		}
		return value;
	}

	// — keeping the cache ———————————————————————————————————————————————————

	/** Forgets what has been idle. */
	private void sweep() {
		long now = System.nanoTime();
		for (Map.Entry<Ref, Entry> each : cache.entrySet()) {
			boolean idle;
			// Whether the entry is idle is judged under its lock, but forget runs outside the
			// lock, after it was released.
			synchronized (each.getValue()) {
				idle = idle(each.getKey(), each.getValue(), now);
			}
			if (idle) forget(each.getKey());
		}
	}

	/** Takes a thing out of the cache; it is read again when asked for. */
	private void forget(Ref ref) {
		Entry gone = cache.remove(ref);
		// The size is zeroed under the entry's lock, so countedAgain skips the entry and a later
		// count cannot subtract it twice.
		if (gone != null) synchronized (gone) {
			cacheBytes.addAndGet(-gone.size);
			gone.size = 0;
		}
	}

	/** Counts an entry again after its value changed. */
	private void count(Ref ref, Entry entry) {
		// An entry removed meanwhile is not counted, so cacheBytes never includes forgotten
		// entries.
		if (cache.get(ref) != entry) return; // forgotten meanwhile
		// Only the difference is added; for example, a size going from 150 to 230 adds 80.
		long size = 100 + sizeOf(entry.value);
		cacheBytes.addAndGet(size - entry.size);
		entry.size = size;
	}

	/** What a value counts for in the cache. */
	private static long sizeOf(Object value) {
		// Board rows count 64 each; null, Place, numbers and booleans count 16; a string counts
		// its length; anything else counts the length of its encoded JSON. A board of 10 rows
		// counts 640, and count adds 100 on top.
		if (value instanceof Elements) return ((Elements) value).size();
		if (value instanceof List && !((List<?>) value).isEmpty() && ((List<?>) value).get(0) instanceof Row)
			return ((List<?>) value).size() * 64L;
		return value == null || value instanceof Place || value instanceof Number || value instanceof Boolean
				? 16 : value instanceof String ? ((String) value).length() : SyncCodec.encode(value).length();
	}

	/** Whether a thing may be forgotten: it is not kept, not being changed, not read for long and not of a player here. */
	private boolean idle(Ref ref, Entry entry, long now) {
		// a pinned daily is only kept for today
		boolean kept = entry.pinned
				&& (ref.kind != Ref.Kind.DAILY || ref.name.endsWith("@" + day()));
		// A pinned entry stays, unless it is a daily whose name no longer ends with today's date.
		// Entries with pending changes, entries read within IDLE_NANOS, and things of players who
		// are here also stay.
		return !kept && entry.pending == 0 && now - entry.lastRead > IDLE_NANOS
				&& (ref.owner == null || !presence.isHere(ref.owner));
	}

	/** Forgets the tenth of the cache that was read longest ago. */
	private void makeRoom() {
		Map<Ref, Long> read = new HashMap<>();
		// Entries with pending changes are never forgotten, so their shown value and pending count
		// survive until Redis answers. Pinned entries are not spared here.
		for (Map.Entry<Ref, Entry> each : cache.entrySet())
			if (each.getValue().pending == 0) read.put(each.getKey(), each.getValue().lastRead);
		List<Ref> oldest = new ArrayList<>(read.keySet());
		oldest.sort((a, b) -> Long.compare(read.get(a), read.get(b)));
		// Forgets a tenth of max-cached, at least one; for example, max-cached 5000 forgets the
		// 500 read longest ago.
		for (int i = 0; i < Math.min(oldest.size(), Math.max(1, settings.maxCached / 10)); i++) forget(oldest.get(i));
	}

	/** Forgets what was read longest ago while the cache takes more than max-cache-mb. */
	private void makeRoomInMemory() {
		// Acts only above max-cache-mb, then forgets in rounds until the cache is under 90% of the
		// limit. At most 20 rounds run; with max-cached 1000, that is up to 2000 forgets.
		if (cacheBytes.get() <= settings.maxCacheBytes) return;
		say("full", "What is shared takes more memory than max-cache-mb ("
				+ settings.maxCacheBytes / 1024 / 1024 + "); what was not read for long is read again when a script asks for it.");
		for (int rounds = 0; rounds < 20 && cacheBytes.get() > settings.maxCacheBytes / 10 * 9 && !cache.isEmpty(); rounds++) makeRoom();
	}

	/** Reads everything cached again, and the servers, the clock and the names. */
	private void refresh() {
		// Does nothing while disconnected, since resync reads everything again once connected.
		if (!connected) return;
		// Everything cached is read again only after the indexes were loaded, so open names that
		// are new this round are read with the rest.
		loadIndexes(() -> {
			for (Ref ref : new ArrayList<>(cache.keySet())) fetch(ref, null, null);
		});
		loadServers(() -> {});
		askClock();
		writeNames();
	}

	/** Reads a thing from Redis into the cache; if it is being read already, it is read once more after. */
	private void fetch(Ref ref, String from, Runnable then) {
		Fetch fetch;
		synchronized (fetches) {
			// At most one read per ref is in flight, and its Fetch gathers every request made
			// meanwhile.
			fetch = fetches.get(ref);
			boolean busy = fetch != null;
			if (!busy) {
				fetch = new Fetch();
				fetches.put(ref, fetch);
			}
			// A call while a read is out sets again, so send goes once more after the answer and
			// sees changes made since. The latest non-null from wins.
			fetch.again = busy;
			// Keeps the last server that asked; a local call with null does not erase it.
			fetch.from = from == null ? fetch.from : from;
			if (then != null) {
				fetch.then = fetch.then == null ? new ArrayList<>() : fetch.then;
				fetch.then.add(then);
			}
			if (busy) return;
		}
		send(ref, fetch);
	}

	private void send(Ref ref, Fetch fetch) {
		String from;
		synchronized (fetches) {
			// from is taken and cleared under the lock, so a change heard during this read sets
			// its own from for the next pass.
			from = fetch.from;
			fetch.from = null;
		}
		Entry entry = cache.get(ref);
		long[] seen = new long[1];
		if (entry != null) {
			boolean busy;
			synchronized (entry) {
				// With changes pending the read is skipped and the entry is marked dirty; settle
				// in Change.queue fetches it once they are answered.
				busy = later(entry, from);
				// The write count at the time of sending. apply compares against it to tell
				// whether the reply could predate a change made here.
				seen[0] = entry.writes;
			}
			// changes are pending; it is read once they settle
			if (busy) {
				// Completes the skipped read at once, so its then callbacks run without waiting
				// for the writes.
				fetched(ref, fetch, false, null);
				return;
			}
		}
		// readNow sends on the read worker. An entry forgotten before this point is not updated,
		// but the fetch still completes.
		readNow(ref, reads::submit, (value, ttl) -> {
			boolean usable = true;
			if (entry != null && !apply(ref, entry, seen[0], value, ttl, from)) synchronized (entry) {
				// If apply refused, the read is usable when changes are still pending: the entry
				// was marked dirty and settle will read it. If no change is pending but writes
				// moved past seen, the result is a retry.
				usable = later(entry, from);
			}
			fetched(ref, fetch, !usable, from);
		}, why -> {
			// Warned per ref, once a minute, with the Redis error put in words by explain.
			if (!closed) say("read " + ref, "Could not read " + ref + ": " + explain(why));
			synchronized (fetches) {
				// A failure drops any repeat that was due, so a ref that cannot be read is not
				// read in a loop; its then callbacks still run.
				fetch.again = false;
			}
			fetched(ref, fetch, false, null);
		});
	}

	/** Marks an entry with pending changes to be read again once they settle; false if none are pending. */
	private static boolean later(Entry entry, String from) {
		// Records the server that asked, so the read after the pending writes can still fire
		// "shared change" on its behalf.
		if (entry.pending == 0) return false;
		entry.dirty = true;
		entry.dirtyFrom = from == null ? entry.dirtyFrom : from;
		return true;
	}

	private void fetched(Ref ref, Fetch fetch, boolean retry, String from) {
		List<Runnable> then = null;
		boolean again;
		synchronized (fetches) {
			// A retry reuses the same Fetch and takes the from of the refused read, unless a newer
			// one arrived meanwhile.
			again = fetch.again || retry;
			fetch.again = false;
			if (retry && fetch.from == null) fetch.from = from;
			// Only when nothing more is due is the ref removed from fetches. Its then callbacks
			// run after the lock is released.
			if (!again) {
				fetches.remove(ref);
				then = fetch.then;
			}
		}
		// send again without leaving fetches, so callers meanwhile still find this read in flight.
		if (again) send(ref, fetch);
		else if (then != null) then.forEach(Runnable::run);
	}

	/**
	 * Puts what was read into the cache, unless a change was made here since
	 * the read was sent. Fires {@code shared change} when another server
	 * changed a value.
	 */
	private boolean apply(Ref ref, Entry entry, long seen, Object value, long ttlMillis, String from) {
		boolean prune, wasLoaded;
		Object before;
		synchronized (entry) {
			// The reply is refused while writes are pending, or when writes changed since it was
			// sent. For example, seen 4 while a write since made it 5: the reply may predate that
			// write.
			if (entry.pending > 0 || entry.writes != seen) return false;
			wasLoaded = entry.loaded;
			before = wasLoaded ? entry.now() : null;
			entry.value = value;
			// A null value or a negative TTL (PTTL gives −1 when there is no expiry) means no
			// timer. Otherwise the timer is at least 1 ms, and OR-ing 1 keeps it off zero; for
			// example, ttl 1500 gives now + 1_500_000_000 ns.
			entry.expires = value == null || ttlMillis < 0 ? 0
					: System.nanoTime() + Math.max(1, ttlMillis) * 1_000_000 | 1;
			entry.loaded = true;
			count(ref, entry);
			// A pinned open thing that reads as missing or empty is unpinned. The script below
			// then removes it from its index only if its key still does not exist, so a write from
			// another server in between keeps the entry.
			prune = entry.pinned && ref.owner == null && (value == null
					|| value instanceof List && ((List<?>) value).isEmpty()
					|| value instanceof Elements && ((Elements) value).json.isEmpty());
			if (prune) entry.pinned = false;
		}
		// gone from Redis, so taken out of the index too
		if (prune) submitRead(Op.optional(Collections.singletonList(Resp.command("EVAL",
				Scripts.PRUNE,
				2, ref.key(prefix), ref.index(prefix), ref.indexName())), 0, IGNORE));
		// The memory limit is checked after every stored reply, because that is where sizes grow.
		makeRoomInMemory();
		// "shared change" fires only for a VALUE that another server changed (from set), that was
		// known before, and whose encoding differs. The script gets copies of both values.
		if (from != null && ref.kind == Ref.Kind.VALUE && wasLoaded && !same(before, value)) {
			Map<String, Object> locals = new HashMap<>();
			locals.put("name", ref.name);
			locals.put("value", copy(value));
			locals.put("old", copy(before));
			locals.put("server", from);
			locals.put("uuid", ref.owner);
			// The owner of a VALUE is a uuid; heardChange normalises it before it gets here.
			UUID player = ref.owner == null ? null : UUID.fromString(ref.owner);
			incoming(() -> platform.fire("shared change", ref.name, locals, player));
		}
		return true;
	}

	/** Whether two values encode the same. */
	private static boolean same(Object a, Object b) {
		return a == null ? b == null : b != null && SyncCodec.encode(a).equals(SyncCodec.encode(b));
	}

	/** Runs something that came from another server on the main thread, if it has room for it. */
	private void incoming(Runnable task) {
		// The platform refuses a task when the main thread has no room, and the task is then
		// dropped with a warning.
		if (!platform.main(task)) {
			say("flood", "More messages arrive than this server can run blocks for; some are left out.");
		}
	}

	/** Reads a thing from Redis, without the cache. */
	private void readNow(Ref ref, Submit worker, Found found, Consumer<String> failed) {
		String key = ref.key(prefix);
		List<byte[][]> commands = new ArrayList<>(2);
		switch (ref.kind) {
		case VALUE:
			// The script refuses with TOOBIG when the string is longer than max read. Otherwise it
			// returns the value and its PTTL from the same moment.
			commands.add(Resp.command("EVAL",
					Scripts.READ,
					1, key, settings.maxRead));
			break;
		case LIST:
			// The maximum reply size and max-list-size go in as arguments, and the reply is read
			// as [elements, pttl].
			commands.add(Resp.command("EVAL", Scripts.READ_LIST, 1, key, settings.maxRead, settings.maxList));
			break;
		case SET:
			commands.add(Resp.command("EVAL", Scripts.READ_SET, 1, key, settings.maxRead, settings.maxList));
			break;
		case BOARD:
			// The top boardSize members, highest first, as member and score pairs.
			commands.add(Resp.command("ZREVRANGE", key, 0, settings.boardSize - 1, "WITHSCORES"));
			break;
		case SCORE:
			// Resolves the member the same way the write scripts do: "n:<name>" becomes "p:<uuid>"
			// when the uuids hash maps that name, and otherwise "t:<name>". Other members are used
			// as they are.
			commands.add(Resp.command("EVAL",
					Scripts.READ_SCORE,
					2, key, prefix + "uuids", ref.owner));
			break;
		// Only whether the key exists and its PTTL are read; the stored value is not.
		default:
			// cooldowns and dailies: only the time left matters
			commands.add(Resp.command("PTTL", key));
			break;
		}
		Op op = new Op(commands, false, 0, new Op.Done() {
			public void done(List<Object> replies) {
				if (ref.kind == Ref.Kind.BOARD) {
					board(replies.get(0), found);
					return;
				}
				if (ref.kind == Ref.Kind.SCORE) {
					// A missing member makes both Lua values nil, so the reply is not a pair and
					// Place(null, null) results. ZREVRANK counts from 0, so rank 0 becomes place
					// 1.
					List<?> place = replies.get(0) instanceof List ? (List<?>) replies.get(0) : Collections.emptyList();
					String score = place.size() == 2 ? Resp.text(place.get(0)) : null;
					Object rank = place.size() == 2 ? place.get(1) : null;
					found.found(new Place(score == null ? null : Double.valueOf(score(score)),
							rank instanceof Long ? (Long) rank + 1 : null), -1);
					return;
				}
				if (ref.kind == Ref.Kind.COOLDOWN || ref.kind == Ref.Kind.DAILY) {
					// -2: the key does not exist
					long left = replies.get(0) instanceof Long ? (Long) replies.get(0) : -2;
					// −2 means no key, so the result is null (not running). −1 or the milliseconds
					// left mean running and are passed on as the TTL, and apply treats −1 as no
					// timer.
					found.found(left == -2 ? null : Boolean.TRUE, left);
					return;
				}
				// VALUE, LIST and SET replies are [data, pttl]. A missing or non-numeric TTL
				// counts as −1, which means no timer.
				List<?> both = replies.get(0) instanceof List ? (List<?>) replies.get(0) : Collections.emptyList();
				long left = both.size() == 2 && both.get(1) instanceof Long ? (Long) both.get(1) : -1;
				Object first = both.isEmpty() ? null : both.get(0);
				found.found(ref.kind == Ref.Kind.VALUE ? SyncCodec.decode(Resp.text(first))
						: elements(first, ref.kind == Ref.Kind.SET), left);
			}

			public void failed(String why) {
				failed.accept(why);
			}
		});
		// A read the worker refuses reaches failed with its own reason, so the caller always
		// learns the outcome.
		if (!worker.submit(op)) failed.accept("too much is waiting already");
	}

	/** The elements of a list or set as Redis handed them over. */
	private static Elements elements(Object reply, boolean sorted) {
		List<String> texts = new ArrayList<>();
		if (reply instanceof List) for (Object each : (List<?>) reply) {
			String text = Resp.text(each);
			if (text != null) texts.add(text);
		}
		// Set members are sorted by their JSON text, so the cached order does not depend on the
		// order in which Redis returned them.
		if (sorted) Collections.sort(texts); // a set has no order of its own
		return Elements.decode(texts);
	}

	/** A score as Redis writes it; what does not parse counts as infinite, or 0 when missing. */
	private static double score(String score) {
		try {
			return Double.parseDouble(score);
		} catch (NumberFormatException | NullPointerException e) {
			// Redis writes infinite scores as "inf" and "-inf", which parseDouble refuses. These
			// map to infinities by their sign; for example, "-inf" gives NEGATIVE_INFINITY, and
			// null gives 0.
			return score == null ? 0 : score.startsWith("-") ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		}
	}

	/** The rows of a board, with the names saved for its members. */
	private void board(Object reply, Found found) {
		List<?> flat = reply instanceof List ? (List<?>) reply : Collections.emptyList();
		// An empty board is handed over at once, without asking for names.
		if (flat.isEmpty()) {
			found.found(new ArrayList<>(), -1);
			return;
		}
		List<String> members = new ArrayList<>();
		List<Double> scores = new ArrayList<>();
		// Walks the flat reply two at a time; a trailing odd item is ignored.
		for (int i = 0; i + 1 < flat.size(); i += 2) {
			members.add(Resp.text(flat.get(i)));
			scores.add(score(Resp.text(flat.get(i + 1))));
		}
		// One HMGET fetches the saved names of all members, in the same order as members.
		List<Object> parts = new ArrayList<>(Arrays.asList("HMGET", prefix + "names"));
		parts.addAll(members);
		submitRead(Op.of(Resp.command(parts.toArray()), new Op.Done() {
			public void done(List<Object> replies) {
				rows(replies.get(0) instanceof List ? (List<?>) replies.get(0) : Collections.emptyList());
			}

			public void failed(String why) {
				// If the names cannot be read, the rows still come, showing the members
				// themselves.
				rows(Collections.emptyList());
			}

			private void rows(List<?> names) {
				List<Row> rows = new ArrayList<>();
				for (int i = 0; i < members.size(); i++) {
					String name = i < names.size() ? Resp.text(names.get(i)) : null;
					String member = members.get(i);
					// Uses the saved name, else the member without its "t:" prefix, else the
					// member itself, for example "p:<uuid>" with no saved name.
					rows.add(new Row(name != null ? name : member.startsWith("t:") ? member.substring(2) : member, scores.get(i)));
				}
				found.found(rows, -1);
			}
		}));
	}

	// — writing ———————————————————————————————————————————————————————————————

	/**
	 * One change of a thing: the command that makes it in Redis, built with
	 * the number it takes, and how it shows in the cache right away.
	 */
	private final class Change {
		private final Ref ref;
		/** The command, built from the write's number. */
		private final LongFunction<byte[][]> command;
		/** The value shown in the cache from the one before, or null to show nothing. */
		UnaryOperator<Object> shown;
		/** Whether {@code shown} needs the value before to be known. */
		boolean needsOld;
		/** When the value shown runs out, 0 for never, or -1 to leave it. */
		long expiresMillis = -1;
		/** The value once Redis answered, from the answer and the value before, or null to keep what is shown. */
		BiFunction<Object, Object, Object> result;
		/** What gets the answer. */
		Consumer<Object> answer;
		/** What is told when it failed, instead of a warning. */
		Consumer<String> failed;

		Change(Ref ref, LongFunction<byte[][]> command) {
			this.ref = ref;
			this.command = command;
		}

		/** Hands the change over and shows it in the cache. */
		Op queue() {
			// Open things are pinned so they stay cached; player-owned things follow the idle
			// rules.
			boolean pin = ref.owner == null;
			Entry known = roomFor(ref, pin);
			// With no room in the cache, the change is still sent with a throwaway entry, which
			// only keeps track of this write's pending count.
			Entry entry = known == null ? new Entry() : known;
			Op[] made = new Op[1];
			// Submitting and raising pending happen under the entry's lock. settle takes the same
			// lock, so an answer arriving at once on another thread cannot be counted before
			// pending was raised.
			synchronized (entry) {
				// submitNumbered gives the write its sequence number, which every script compares
				// with the guard key.
				boolean ok = writes.submitNumbered(number -> made[0] = new Op(Collections.singletonList(command.apply(number)),
						true, 0, new Op.Done() {
					private boolean settled;

					public void done(List<Object> replies) {
						if (settle(replies.get(0), true) && answer != null) answer.accept(replies.get(0));
					}

					public void failed(String why) {
						boolean first = settle(null, false);
						if (Change.this.failed != null) Change.this.failed.accept(why);
						else if (first && !closed)
							say("write " + ref, "A change of " + ref + " was not made: " + explain(why) + ".");
					}

					private boolean settle(Object reply, boolean made) {
						boolean read;
						String from;
						synchronized (entry) {
							// settled makes done and failed count once between them, whichever
							// comes first.
							if (settled) return false;
							settled = true;
							entry.pending--;
							// The answer replaces the shown value only when it settles the last
							// pending write and a result is defined; while other writes are out,
							// their shown values stay.
							if (made && entry.pending == 0 && result != null && reply != null) {
								// A timer that already ran out is cleared first, so the new value
								// does not vanish with the old one.
								if (entry.now() == null) entry.expires = 0;
								entry.value = result.apply(reply, entry.value);
								entry.loaded = true;
								count(ref, entry);
							}
							// A read follows when the last pending write settles on a dirty entry,
							// and after any failure, so the cache falls back to what Redis holds.
							read = entry.pending == 0 && entry.dirty || !made;
							from = entry.dirtyFrom;
							if (entry.pending == 0) {
								entry.dirty = false;
								entry.dirtyFrom = null;
							}
						}
						// Uses live(), so a successor does the read if this service was replaced
						// meanwhile.
						if (read) live().fetch(ref, from, null);
						return true;
					}
				}));
				// A write the queue refuses throws to the script; pending and writes were not
				// raised, so the cache is unchanged.
				if (!ok) throw new ScriptException(closed ? "HyperSync is stopping"
						: connected ? "HyperSync's queue of changes is full (queue-size), so this one was not made"
						: "Redis cannot be reached and HyperSync's queue of changes is full, so this one was not made");
				// Raising writes makes apply refuse any read already in flight, since its reply
				// may predate this change.
				entry.writes++;
				entry.pending++;
				entry.lastRead = System.nanoTime();
				// A shown value that depends on the old one is only applied to a loaded entry;
				// otherwise the cache waits for the answer or a read.
				if (shown != null && (entry.loaded || !needsOld)) {
					Object before = entry.now();
					if (before == null) entry.expires = 0;
					entry.value = shown.apply(before);
					entry.loaded = true;
					count(ref, entry);
					// −1 leaves the timer as it is, 0 clears it, and a positive value sets a new
					// one from now.
					if (expiresMillis >= 0)
						entry.expires = expiresMillis == 0 ? 0 : System.nanoTime() + expiresMillis * 1_000_000 | 1;
				}
			}
			// Notes the name as the newest of its kind, so preload and resync include it for its
			// owner.
			if (ref.owner != null && ref.kind != Ref.Kind.SCORE) notePlayerName(ref.kind, ref.indexName());
			return made[0];
		}
	}

	/** Why something failed, in words for the console. */
	private String explain(String why) {
		if (why.contains("not a valid float")) return "it is not a number, so nothing can be added to it";
		if (why.contains("TOOBIG"))
			return "it is bigger than this server reads at once (max-reply-kb), or a set with more than max-list-size elements";
		if (why.contains("WRONGTYPE")) return "Redis has something of another kind under that name";
		if (why.contains("FULL")) return "it would have more than max-list-size (" + settings.maxList + ") elements";
		if (why.contains("OOM")) return "Redis has no memory left";
		return why;
	}

	/** The time a player-owned name is noted with in its index, by the clock of Redis when known; empty for others. */
	private String stamp(Ref ref) {
		// Empty for open things and scores, which makes the scripts' note function add the name to
		// a plain set. A player thing gets a time in Redis' ms, so its sorted index keeps the 1000
		// most recent names; without a clock reading, local wall time stands in.
		Long ahead = clockAhead;
		return ref.owner == null || ref.kind == Ref.Kind.SCORE ? "" : Long.toString(ahead == null
				? System.currentTimeMillis() : millis() + ahead);
	}

	/** The start of a message on the bus: its type, this instance and this server's name. */
	private JsonArray bus(String type) {
		// Every bus message starts with [type, instance, server name], which heard reads before
		// its type-specific fields.
		JsonArray out = new JsonArray();
		out.add(new JsonPrimitive(type));
		out.add(new JsonPrimitive(instance));
		out.add(new JsonPrimitive(settings.serverName));
		return out;
	}

	private static JsonElement orNull(String text) {
		return text == null ? JsonNull.INSTANCE : new JsonPrimitive(text);
	}

	/** The message that tells other servers a thing changed. */
	private String invalidation(Ref ref) {
		// ["i", instance, server, kind code, name, owner or null], read by heard as a change to
		// heardChange.
		JsonArray out = bus("i");
		out.add(new JsonPrimitive(ref.kind.code));
		out.add(new JsonPrimitive(ref.name));
		out.add(orNull(ref.owner));
		return out.toString();
	}

	/** A value as JSON, refused when bigger than max-value-kb. */
	private String encoded(Object value) {
		String json = SyncCodec.encode(value);
		int size = json.getBytes(StandardCharsets.UTF_8).length;
		// The size is counted in UTF-8 bytes and the message rounds up; for example, 2049 bytes is
		// reported as (2049 + 1023) / 1024 = 3 KB.
		if (size > settings.maxValueBytes)
			throw new ScriptException("That value is " + (size + 1023) / 1024 + " KB as it is sent, and max-value-kb is "
					+ settings.maxValueBytes / 1024);
		return json;
	}

	/** Sets a value; null deletes it. */
	public void set(Ref ref, Object value, long expiresMillis) {
		// A null value deletes the thing instead of storing null.
		if (value == null) {
			delete(ref);
			return;
		}
		String json = encoded(value);
		// shown as it will be read back
		Object shown = SyncCodec.decode(json);
		// The script updates the guard when the number is fresh. Only then does it set the value
		// (with PX when expiresMillis is not 0), note the name and publish the invalidation. A
		// number already used returns 1 and does nothing else.
		Change change = new Change(ref, n -> Resp.command("EVAL",
				Scripts.SET,
				3, guard, ref.key(prefix), ref.index(prefix), n,
				json, expiresMillis, ref.indexName(), channel, invalidation(ref), stamp(ref)));
		change.shown = old -> shown;
		change.expiresMillis = expiresMillis;
		change.queue();
	}

	public void delete(Ref ref) {
		// For open things (empty stamp) the name leaves the open index. A player-owned name stays
		// in its sorted index, where it ages out by stamp.
		Change change = new Change(ref, n -> Resp.command("EVAL",
				Scripts.DELETE,
				3, guard, ref.key(prefix), ref.index(prefix), n,
				ref.indexName(), channel, invalidation(ref), stamp(ref)));
		// Shows lists and sets as empty, a board as an empty row list, and anything else as
		// missing.
		change.shown = old -> ref.kind == Ref.Kind.LIST || ref.kind == Ref.Kind.SET
				? Elements.NONE : ref.kind == Ref.Kind.BOARD ? new ArrayList<>() : null;
		// Clears any timer, so the shown absence does not expire into a stale value.
		change.expiresMillis = 0;
		change.queue();
	}

	/** The change that adds to a number. */
	private Change adding(Ref ref, double amount) {
		Number number = SyncCodec.number(amount);
		// Before INCRBYFLOAT, the script rewrites a number stored as a quoted JSON string, such as
		// "12.5" in quotes, to bare digits while keeping its TTL, so the increment can work. A
		// write sent again returns the current value instead of adding twice.
		Change change = new Change(ref, n -> Resp.command("EVAL",
				Scripts.ADD,
				3, guard, ref.key(prefix), ref.index(prefix), n,
				number, ref.indexName(), channel, invalidation(ref), stamp(ref)));
		change.shown = old -> {
			// A missing value counts as 0 and a non-number stays as it was; for example, 4 plus
			// 2.5 shows 6.5 at once.
			Double now = old == null ? Double.valueOf(0.0) : Values.numberOrNull(old);
			return now == null ? old : now + amount;
		};
		change.needsOld = true;
		// The number Redis computed replaces the shown one when this is the last pending write.
		change.result = (reply, now) -> SyncCodec.decode(Resp.text(reply));
		return change;
	}

	public void add(Ref ref, double amount) {
		adding(ref, amount).queue();
	}

	/** Adds to a number and hands the new number over; taken back if the answer comes too late. */
	public void addAnd(Ref ref, double amount, Consumer<Object> then) {
		Change change = adding(ref, amount);
		waiting(then, "add to", wait -> {
			change.answer = reply -> wait.finish(SyncCodec.decode(Resp.text(reply)));
			change.failed = why -> wait.failed(ref, why);
			return change.queue();
		}, late -> {
			// late gets the answer that came after the wait ended; then the same amount is
			// subtracted through undo, so a script that gave up does not leave its addition
			// behind.
			if (late == null) return;
			undo(ref, s -> s.adding(ref, -amount).queue());
		});
	}

	/**
	 * Takes back a change whose answer came after the script stopped waiting.
	 * A closed service hands it to its successor, or keeps it for one.
	 */
	private void undo(Ref ref, Consumer<SyncService> back) {
		// Follows replacements for up to three hops. A closed service with a successor passes the
		// undo on, a closed one without a successor keeps it for its successor's constructor, and
		// an open one runs it.
		SyncService s = live();
		for (int i = 0; i < 3; i++) {
			synchronized (s.undos) {
				// successor and undos are read under the lock of the undos list, the same lock the
				// constructor of a successor takes, so an undo is either kept and later drained,
				// or forwarded.
				if (s.closed && s.successor != null) {
					s = s.successor;
					continue;
				}
				if (s.closed) {
					s.undos.add(back);
					return;
				}
			}
			try {
				back.accept(s);
				return;
			} catch (RuntimeException e) {
				// A RuntimeException on a service that closed meanwhile moves on to the next hop;
				// on an open one it is warned of and dropped.
				if (!s.closed) {
					s.say("undo " + ref, "A change of " + ref + " that came too late could not be taken back: " + e.getMessage());
					return;
				}
			}
		}
	}

	/** The elements of a value as JSON, a list being its elements; refused when more than max-list-size. */
	private List<Object> elementArgs(Object value) {
		// A list gives its non-null elements and any other value is one element, each encoded
		// under the max-value check.
		List<Object> out = new ArrayList<>();
		for (Object each : value instanceof List ? (List<?>) value : Collections.singletonList(value))
			if (each != null) out.add(encoded(each));
		// Only the element count is checked here; the scripts check the size the stored list or
		// set would reach.
		if (out.size() > settings.maxList)
			throw new ScriptException("That list has " + out.size() + " elements, and max-list-size is " + settings.maxList);
		return out;
	}

	private static List<String> texts(List<Object> json) {
		List<String> out = new ArrayList<>(json.size());
		for (Object each : json) out.add((String) each);
		return out;
	}

	/** A command of the arguments given, then more. */
	private static byte[][] withArgs(List<Object> start, List<Object> more) {
		List<Object> all = new ArrayList<>(start);
		all.addAll(more);
		return Resp.command(all.toArray());
	}

	/** Adds elements to the end of a list, or to a set. */
	public void push(Ref ref, Object value) {
		List<Object> json = elementArgs(value);
		if (json.isEmpty()) return;
		Elements added = Elements.decode(texts(json));
		boolean set = ref.kind == Ref.Kind.SET;
		// Elements start at ARGV[7], so #ARGV − 6 is their count. A list errors with FULL when
		// LLEN plus that count is over max-list-size. A set counts the truly new members only when
		// SCARD plus the count would exceed it.
		Change change = new Change(ref, n -> withArgs(Arrays.asList(
				"EVAL", set
						? Scripts.SADD
						: Scripts.PUSH,
				3, guard, ref.key(prefix), ref.index(prefix),
				n, settings.maxList, ref.indexName(), channel, invalidation(ref), stamp(ref)), json));
		// The shown value is the cached one with the new elements, using union for a set and
		// appending for a list, so a script sees its push at once.
		change.shown = old -> set ? union(Elements.of(old), added) : joined(Elements.of(old), added);
		change.needsOld = true;
		change.queue();
	}

	/** The elements of one list, then of the other. */
	private static Elements joined(Elements a, Elements b) {
		List<String> json = new ArrayList<>(a.json);
		List<Object> values = new ArrayList<>(a.values);
		json.addAll(b.json);
		values.addAll(b.values);
		return new Elements(json, values);
	}

	/** The elements of one set, then those of the other it does not have. */
	private static Elements union(Elements a, Elements b) {
		Set<String> there = new HashSet<>(a.json);
		List<String> json = new ArrayList<>(a.json);
		List<Object> values = new ArrayList<>(a.values);
		// there gets each added text too, so duplicates within b are also dropped.
		for (int i = 0; i < b.json.size(); i++) if (there.add(b.json.get(i))) {
			json.add(b.json.get(i));
			values.add(b.values.get(i));
		}
		return new Elements(json, values);
	}

	/** The elements, without the first of each one gone, as often as it is given. */
	private static Elements without(Elements a, List<String> gone) {
		// Removes one occurrence per given text, from the front; for example, [a, b, a] without
		// [a] gives [b, a], matching LREM with count 1.
		Map<String, Integer> left = new HashMap<>();
		for (String each : gone) left.merge(each, 1, Integer::sum);
		List<String> json = new ArrayList<>(a.json.size());
		List<Object> values = new ArrayList<>(a.json.size());
		for (int i = 0; i < a.json.size(); i++) {
			Integer more = left.get(a.json.get(i));
			if (more != null && more > 0) {
				left.put(a.json.get(i), more - 1);
			} else {
				json.add(a.json.get(i));
				values.add(a.values.get(i));
			}
		}
		return new Elements(json, values);
	}

	/** Replaces a list or set with the elements given; none deletes it. */
	public void replace(Ref ref, Object value) {
		List<Object> json = value == null ? Collections.emptyList() : elementArgs(value);
		if (json.isEmpty()) {
			delete(ref);
			return;
		}
		boolean set = ref.kind == Ref.Kind.SET;
		// For a set, duplicate texts are dropped in first-seen order before decoding, so what is
		// shown matches what the set holds; a list keeps its duplicates.
		Elements all = Elements.decode(set ? new ArrayList<>(new LinkedHashSet<>(texts(json))) : texts(json));
		Change change = new Change(ref, n -> withArgs(Arrays.asList(
				"EVAL", set ? Scripts.REPLACE_SET : Scripts.REPLACE_LIST, 3, guard, ref.key(prefix), ref.index(prefix),
				n, settings.maxList, ref.indexName(), channel, invalidation(ref), stamp(ref)), json));
		change.shown = old -> all;
		change.expiresMillis = 0;
		change.queue();
	}

	/** Removes elements from a list (the first of each) or a set. */
	public void remove(Ref ref, Object value) {
		List<Object> json = elementArgs(value);
		if (json.isEmpty()) return;
		List<String> gone = texts(json);
		// Elements start at ARGV[4]. The list script removes one occurrence per text with LREM
		// count 1. Neither script touches the index.
		Change change = new Change(ref, n -> withArgs(Arrays.asList(
				"EVAL", ref.kind == Ref.Kind.SET
						? Scripts.SREM
						: Scripts.LREM,
				2, guard, ref.key(prefix),
				n, channel, invalidation(ref)), json));
		change.shown = old -> without(Elements.of(old), gone);
		change.needsOld = true;
		change.queue();
	}

	/**
	 * Takes the first or last element of a list and hands it over; put back
	 * if the answer comes too late. What was taken is kept in Redis under
	 * its own key, so a write sent again answers the same.
	 */
	public void pop(Ref ref, boolean first, Consumer<Object> then) {
		String[] kept = new String[1];
		Change change = new Change(ref, n -> {
			// The kept key is built from the write's number, so the same number gives the same
			// key. When the guard says the number was used, the script returns what was stored
			// there instead of taking a second element.
			kept[0] = prefix + "pop:" + run + ":" + n;
			return Resp.command("EVAL",
					Scripts.POP,
					3, guard, ref.key(prefix), kept[0],
					n, first ? "LPOP" : "RPOP", channel, invalidation(ref));
		});
		waiting(then, "take from", wait -> {
			change.answer = reply -> {
				// No shown value was set, so the list is read again after the answer. The kept
				// copy is then deleted because the answer has arrived.
				SyncService s = live();
				s.fetch(ref, null, null);
				if (reply != null) {
					s.submitRead(Op.optional(Collections.singletonList(Resp.command("DEL", kept[0])), 0, IGNORE));
					// An element that does not decode is warned about, and the script receives
					// null.
					if (SyncCodec.decode(Resp.text(reply)) == null) say("pop " + ref,
							"Something that is not a HyperSync value was taken from " + ref + " and is left out.");
				}
				wait.finish(SyncCodec.decode(Resp.text(reply)));
			};
			change.failed = why -> wait.failed(ref, why);
			return change.queue();
		}, taken -> {
			// An element whose answer came after the wait ended is put back at the end it was
			// taken from.
			if (taken != null) undo(ref, s -> s.unpop(ref, first, taken));
		});
	}

	/** Puts an element taken by {@code SyncService#pop} back where it was. */
	private void unpop(Ref ref, boolean first, Object taken) {
		String json = SyncCodec.encode(taken);
		// For the last end, the limit passed is Integer.MAX_VALUE, so the FULL check never refuses
		// the put-back. The encoded element is the last argument, ARGV[7], for both ends; no shown
		// value is set, so the cache follows through the invalidation.
		new Change(ref, n -> Resp.command("EVAL",
				first
				? Scripts.UNSHIFT
				: Scripts.PUSH,
				3, guard, ref.key(prefix), ref.index(prefix),
				n, Integer.MAX_VALUE, ref.indexName(), channel, invalidation(ref), stamp(ref), json)).queue();
	}

	// — boards ————————————————————————————————————————————————————————————————

	/** Sets or adds to the score of a member of a board. */
	public void score(String board, String member, String playerName, double amount, boolean add) {
		Ref ref = new Ref(Ref.Kind.SCORE, board, member);
		Number number = SyncCodec.number(amount);
		// Resolves the member as readNow does, then applies ZADD or ZINCRBY and adds the board's
		// name to KEYS[3]. A non-empty player name is saved in names under the resolved member.
		// The score is returned even for a number already used.
		Change change = new Change(ref, n -> Resp.command("EVAL",
				Scripts.SCORE,
				5, guard, ref.key(prefix), ref.index(prefix), prefix + "names", prefix + "uuids", n,
				add ? "ZINCRBY" : "ZADD", number, member, board, channel, invalidation(ref), playerName));
		change.shown = old -> {
			// Adding 5 to a shown score of 10 shows 15 at once; setting shows the amount. The old
			// rank is kept until a read.
			Place place = old instanceof Place ? (Place) old : new Place(null, null);
			return new Place((add && place.score != null ? place.score : 0) + amount, place.rank);
		};
		// Only an addition needs the old score, so a set can show even before the score was
		// loaded.
		change.needsOld = add;
		// The score from Redis replaces the shown one, and the rank stays as it was.
		change.result = (reply, now) -> new Place(score(Resp.text(reply)), now instanceof Place ? ((Place) now).rank : null);
		change.queue();
	}

	/** Takes a member off a board. */
	public void unscore(String board, String member) {
		Ref ref = new Ref(Ref.Kind.SCORE, board, member);
		Change change = new Change(ref, n -> Resp.command("EVAL",
				Scripts.UNSCORE,
				3, guard, ref.key(prefix), prefix + "uuids", n,
				member, channel, invalidation(ref)));
		// Shows the member as off the board until a read says otherwise.
		change.shown = old -> new Place(null, null);
		change.queue();
	}

	/** Reads a changed board and its cached scores again, at most once per board-refresh time. */
	private void boardChanged(String board) {
		// add is true only for the first change in a window, so a board and its scores are read at
		// most once per board-refresh time. The board leaves boardsDue before its fetches start,
		// so a change during them schedules another round.
		if (boardsDue.add(board)) later(settings.boardRefreshMillis, () -> {
			boardsDue.remove(board);
			for (Ref ref : new ArrayList<>(cache.keySet())) {
				if ((ref.kind == Ref.Kind.BOARD || ref.kind == Ref.Kind.SCORE) && ref.name.equals(board))
					fetch(ref, null, null);
			}
		});
	}

	// — waiting for answers ———————————————————————————————————————————————————

	/** A line of a script that waits for an answer of Redis. */
	private final class Wait {
		private final Consumer<Object> then;
		private final Consumer<Object> late;
		private final String what;
		/**
		 * done marks that the wait ended by answer, failure, give-up or timeout, whichever came
		 * first. answered makes finish run once.
		 */
		private final AtomicBoolean done = new AtomicBoolean(), answered = new AtomicBoolean();
		volatile Op op;

		Wait(Consumer<Object> then, String what, Consumer<Object> late) {
			this.then = then;
			this.what = what;
			this.late = late;
		}

		/** Whether this is the first to end the wait. */
		private boolean end() {
			// The wait leaves the set on every path, and only the first caller gets true.
			waits.remove(this);
			return done.compareAndSet(false, true);
		}

		/** Stops waiting without an answer, and cancels what was sent. */
		void giveUp() {
			// Cancels the op that was sent, if any, and hands null to the script.
			if (!end()) return;
			Op sent = op;
			if (sent != null) sent.cancel();
			then.accept(null);
		}

		/** Hands the answer over, or to {@code late} when the wait already ended. */
		void finish(Object answer) {
			if (!answered.compareAndSet(false, true)) return;
			// The first answer either ends the wait and goes to then, or, when the wait already
			// ended, goes to late so the change can be taken back.
			if (end()) then.accept(answer);
			else if (late != null) late.accept(answer);
		}

		/** Ends the wait without an answer, and warns why. */
		void failed(Ref ref, String why) {
			// A failure after the wait ended is ignored; a late failure has nothing to take back.
			if (!end()) return;
			if (!closed) say("wait " + what, "Could not " + what + " " + ref + ": " + explain(why) + ".");
			then.accept(null);
		}
	}

	/**
	 * Starts something a script waits for, and ends the wait after
	 * wait-timeout-seconds. Without a connection the answer is null at once.
	 */
	private void waiting(Consumer<Object> then, String what, Start start, Consumer<Object> late) {
		Wait wait = new Wait(then, what, late);
		// Without a connection, finish(null) hands null to then at once, and nothing is sent.
		if (connected && !closed) {
			waits.add(wait);
			try {
				// If start throws, the wait leaves the set and the exception goes to the script.
				wait.op = start.start(wait);
			} catch (RuntimeException e) {
				waits.remove(wait);
				throw e;
			}
			// If the service closed while starting, close may have missed this wait, so the wait
			// gives itself up.
			if (closed) wait.giveUp();
			// The timeout acts only if nothing ended the wait first: it cancels the op and hands
			// null to the script.
			later(settings.waitMillis, () -> {
				if (!wait.end()) return;
				wait.op.cancel();
				say("slow", "Redis did not answer within wait-timeout-seconds; lines that wait for it go on without an answer.");
				wait.then.accept(null);
			});
		} else wait.finish(null);
	}

	/** Hands a numbered write over for a wait; a wait that could not be sent fails. */
	private Op submitWaiting(LongFunction<byte[][]> command, Op.Done done, Wait wait, Ref ref) {
		Op[] made = new Op[1];
		// A refused write fails the wait.
		if (!writes.submitNumbered(n -> made[0] = new Op(
				Collections.singletonList(command.apply(n)), true, 0, done)))
			wait.failed(ref, "too much is waiting already");
		// A PING that was never submitted is handed back so the caller always has an op to cancel.
		return made[0] != null ? made[0] : Op.of(Resp.command("PING"), IGNORE);
	}

	/** Hands a write over for a wait; a wait that could not be sent fails. */
	private Op submitWaiting(Op op, Wait wait, Ref ref) {
		if (!writes.submit(op)) wait.failed(ref, "too much is waiting already");
		return op;
	}

	/** Reads a thing from Redis and hands it over; sent on the write connection, so it comes after the changes made here. */
	public void fresh(Ref ref, Consumer<Object> then) {
		// Sent on the write worker, so the reply comes after the writes queued here before it.
		waiting(then, "read", wait -> {
			Entry entry = roomFor(ref, false);
			long[] seen = new long[] {-1};
			if (entry != null) synchronized (entry) {
				entry.lastRead = System.nanoTime();
				seen[0] = entry.writes;
			}
			final Op[] sent = new Op[1];
			readNow(ref, op -> {
				sent[0] = op;
				return writes.submit(op);
			}, (value, ttl) -> {
				if (entry != null) {
					// apply may refuse while a write is pending, but the script still gets the
					// value that was read. from is null, so no "shared change" fires.
					apply(ref, entry, seen[0], value, ttl, null);
				}
				wait.finish(copy(value));
			}, why -> wait.failed(ref, why));
			return sent[0];
		}, null);
	}

	// — locks and cooldowns ———————————————————————————————————————————————————

	private static Ref lockRef(String name) {
		return new Ref(Ref.Kind.LOCK, name, null);
	}

	/** A lock that was taken, handed to the script only while it still holds. */
	public static final class Granted {
		private final String lock;
		private final long ends;

		Granted(String lock, long ends) {
			this.lock = lock;
			this.ends = ends;
		}

		/** The lock, or null, releasing it, when it ran out before the script got it. */
		public String take(SyncService sync) {
			// Checks the local deadline taken when the lock was asked. Once it has passed, the
			// lock is released and null is returned.
			if (System.nanoTime() - ends < 0) return lock;
			sync.unlock(lock);
			return null;
		}
	}

	/** Takes a lock for some milliseconds and hands over a {@code Granted}, or null when another holds it. */
	public void lock(String name, long millis, Consumer<Object> then) {
		// The token is hex without dashes; the lock string is name|token, which unlock splits at
		// the last '|'.
		String token = UUID.randomUUID().toString().replace("-", "");
		Ref ref = lockRef(name);
		Granted granted = new Granted(name + '|' + token, System.nanoTime() + millis * 1_000_000);
		// A fresh number sets the key with NX and the TTL. A number already used, or a key still
		// holding this token, answers 1; another holder gives 0.
		waiting(then, "take", wait -> submitWaiting(n -> Resp.command("EVAL",
				Scripts.LOCK,
				2, guard, ref.key(prefix), n, token, millis), answer(wait, ref, granted), wait, ref), got -> {
			// A lock granted after the wait ended is released through undo.
			if (got == null) return;
			undo(ref, s -> s.unlock(granted.lock));
		});
	}

	/** Finishes a wait with {@code yes} when Redis answered 1, else with null. */
	private Op.Done answer(Wait wait, Ref ref, Object yes) {
		return new Op.Done() {
			public void done(List<Object> replies) {
				wait.finish(Long.valueOf(1).equals(replies.get(0)) ? yes : null);
			}

			public void failed(String why) {
				wait.failed(ref, why);
			}
		};
	}

	/** Releases a lock, if it is still held by the one given. */
	public void unlock(String lock) {
		int at = lock.lastIndexOf('|');
		// A string with no '|', or one that starts with it, is refused. The script deletes the key
		// only while it still holds the token.
		if (at < 1) throw new ScriptException("'" + lock + "' is not a lock; give the variable 'take sync lock' put it in");
		Op op = Op.of(Resp.command("EVAL",
				Scripts.UNLOCK,
				1, lockRef(lock.substring(0, at)).key(prefix), lock.substring(at + 1)), IGNORE);
		if (!writes.submit(op))
			throw new ScriptException("HyperSync's queue of changes is full, so the lock was not released; it ends by itself");
	}

	/** Starts a cooldown if it is not running, and tells whether it was started here. */
	public void take(Ref ref, long millis, Consumer<Boolean> then) {
		String token = UUID.randomUUID().toString();
		// then gets true only when the answer was Boolean.TRUE, and false for null from a refusal,
		// failure or timeout.
		waiting(got -> then.accept(Boolean.TRUE.equals(got)), "take", wait -> {
			Op.Done known = answer(wait, ref, Boolean.TRUE);
			return submitWaiting(n -> Resp.command("EVAL",
					Scripts.TAKE,
					3, guard, ref.key(prefix), ref.index(prefix),
					n, token, millis, ref.indexName(), channel, invalidation(ref), stamp(ref)), new Op.Done() {
				public void done(List<Object> replies) {
					// On 1 the cooldown shows as running for its full time at once. On 0 someone
					// else started it, so it is read to learn the time left.
					Entry entry = roomFor(ref, false);
					if (!Long.valueOf(1).equals(replies.get(0))) {
						fetch(ref, null, null);
					} else if (entry != null) synchronized (entry) {
						entry.value = Boolean.TRUE;
						entry.loaded = true;
						entry.expires = System.nanoTime() + millis * 1_000_000 | 1;
					}
					// Notes the owner's name even when the cooldown was already running.
					if (ref.owner != null) notePlayerName(ref.kind, ref.indexName());
					known.done(replies);
				}

				public void failed(String why) {
					known.failed(why);
				}
			}, wait, ref);
		}, got -> {
			// A cooldown started after the wait ended is ended through untake, but only the one
			// with this token.
			if (got == null) return;
			undo(ref, s -> s.untake(ref, token));
		});
	}

	/** Ends a cooldown started by {@code SyncService#take}, if it is still the one with this token. */
	private void untake(Ref ref, String token) {
		// Deletes the key only if it still holds this token, then publishes, so a cooldown that
		// someone else restarted stays.
		Op op = Op.of(Resp.command("EVAL",
				Scripts.UNTAKE,
				1, ref.key(prefix), token, channel, invalidation(ref)), IGNORE);
		if (!writes.submit(op)) throw new ScriptException("the queue of changes is full");
	}

	/** Starts a cooldown, or restarts it. */
	public void start(Ref ref, long millis) {
		// Stores "1" with PX millis, where 0 means no expiry, and restarts a running cooldown.
		Change change = new Change(ref, n -> Resp.command("EVAL",
				Scripts.SET,
				3, guard, ref.key(prefix), ref.index(prefix),
				n, "1", millis, ref.indexName(), channel, invalidation(ref), stamp(ref)));
		change.shown = old -> Boolean.TRUE;
		change.expiresMillis = millis;
		change.queue();
	}

	private String day() {
		// The date in settings.zone in ISO form, which is the suffix of a daily's name.
		return LocalDate.now(settings.zone).toString();
	}

	/** The name of a daily for today. */
	public String today(String name) {
		return name + "@" + day();
	}

	/** How long a daily started now lasts: the rest of the day and {@code DAY_AFTER} more. */
	public long dayMillis() {
		ZonedDateTime now = ZonedDateTime.now(settings.zone);
		// For example, at 22:00 in settings.zone: 7_200_000 ms left plus 93_600_000 gives
		// 100_800_000 ms. Math.max keeps the rest of the day at least 1 ms before the 26 hours are
		// added.
		return Math.max(1, Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(settings.zone)).toMillis())
				+ DAY_AFTER;
	}

	// — messages between servers ——————————————————————————————————————————————

	/** Publishes a message, which Redis drops when it arrives after message-max-age-seconds. */
	private void publish(JsonArray message) {
		String text = message.toString();
		// Counted in characters: at most max-value plus 1 KB, which leaves room for the envelope.
		if (text.length() > settings.maxValueBytes + 1_024) throw new ScriptException("That is too much for one message (max-value-kb)");
		Long ahead = clockAhead;
		// The deadline is in Redis' ms, or 0 when the clock is unknown, which the script treats as
		// none. For example, ahead 1_000_000, millis 500 and max age 10_000 give 1_010_500.
		long deadline = ahead == null ? 0 : millis() + ahead + settings.messageMaxAgeMillis;
		// A fresh number publishes unless Redis' own TIME is past the deadline, and then it
		// returns 0. A number already used returns 1 without publishing again.
		boolean ok = writes.submitNumbered(n -> new Op(Collections.singletonList(Resp.command("EVAL",
				Scripts.PUBLISH,
				1, guard, n, channel, text, deadline)), true, settings.messageMaxAgeMillis, new Op.Done() {
			public void done(List<Object> replies) {
				// 0 means too late: it is warned about, and the clock is asked again in case it
				// changed.
				if (Long.valueOf(0).equals(replies.get(0))) {
					SyncService s = live();
					s.say("late", "A message or command reached Redis after message-max-age-seconds, or Redis' clock was changed; it was left out.");
					s.askClock();
				}
			}

			public void failed(String why) {
				if (!closed) say("message", "A message was not sent: " + why + ".");
			}
		}));
		if (!ok) throw new ScriptException("HyperSync's queue is full, so the message was not sent");
	}

	/** Sends a message on a channel, to one server or all. */
	public void message(String name, Object data, String server, boolean self) {
		JsonArray out = bus("m");
		out.add(new JsonPrimitive(name));
		out.add(orNull(server));
		out.add(new JsonPrimitive(self));
		out.add(new JsonPrimitive(encoded(data)));
		publish(out);
	}

	/** Broadcasts a line on every server, this one too. */
	public void broadcast(String text) {
		JsonArray out = bus("b");
		out.add(new JsonPrimitive(text));
		publish(out);
		// Shown here directly, since heard skips this server's own "b" messages.
		platform.mainAlways(() -> platform.broadcast(oneLine(text)));
	}

	/** Runs a command on one server or all, this one too when it is meant. */
	public void command(String command, String server) {
		JsonArray out = bus("c");
		out.add(orNull(server));
		out.add(new JsonPrimitive(command));
		publish(out);
		// Runs here directly when meant for this server, since heard skips this server's own "c"
		// messages.
		if (server == null || server.equalsIgnoreCase(settings.serverName)) runCommand(command, settings.serverName);
	}

	/** Runs a command if it is one line and allowed by the config. */
	private void runCommand(String command, String from) {
		String trimmed = command.trim();
		// One leading slash is stripped.
		String plain = trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
		// Empty commands, commands over 2000 characters and commands with line breaks are dropped
		// without a warning.
		if (plain.isEmpty() || plain.length() > 2_000 || plain.indexOf('\n') >= 0 || plain.indexOf('\r') >= 0) return;
		if (!settings.allows(plain)) {
			say("command", "Refused a command from server \"" + clean(from) + "\" (" + (settings.allowCommands
					? "it is not one of remote-commands" : "allow-remote-commands is false")
					+ " in HyperSync's config.yml).");
			return;
		}
		// The command runs on the main thread, and it is dropped when the main thread has no room.
		incoming(() -> {
			platform.info("Running a command from server \"" + clean(from) + "\": " + clean(plain));
			platform.command(plain);
		});
	}

	/** Text without control characters or colour codes, for the console. */
	static String clean(String text) {
		// The section sign and every control character become '?'.
		return text.replaceAll("[\\p{Cntrl}\u00a7]", "?");
	}

	private static String oneLine(String text) {
		// Control characters become spaces, so a broadcast stays on one line.
		return text.replaceAll("\\p{Cntrl}", " ");
	}

	/** A message on the bus. */
	private void heard(byte[] bytes) {
		JsonElement json = SyncCodec.parse(new String(bytes, StandardCharsets.UTF_8));
		try {
			if (json == null) throw new IllegalStateException("not JSON");
			JsonArray m = json.getAsJsonArray();
			String type = m.get(0).getAsString();
			String its = m.get(1).getAsString();
			// own covers every generation of this run, because instances are run.generation.
			boolean own = its.startsWith(run + ".");
			String from = m.get(2).getAsString();
			// Server names are limited to 1–64 letters, digits, '_', '.' and '-'; anything else
			// counts as not a message.
			if (!from.matches(Presence.NAME)) throw new IllegalStateException("not a server's name");
			switch (type) {
			case "i":
				heardChange(Ref.Kind.of(m.get(3).getAsString()), m.get(4).getAsString(),
						m.get(5).isJsonNull() ? null : m.get(5).getAsString(), own ? null : from);
				break;
			case "m": {
				String name = m.get(3).getAsString();
				String target = m.get(4).isJsonNull() ? null : m.get(4).getAsString();
				boolean self = m.get(5).getAsBoolean();
				if (!validName(name)) throw new IllegalStateException("not a channel's name");
				// An own message is handled only when self is set. Another server's message is
				// handled when it has no target or targets this server, ignoring case.
				if (own ? !self : target != null && !target.equalsIgnoreCase(settings.serverName)) break;
				Map<String, Object> locals = new HashMap<>();
				locals.put("channel", name);
				locals.put("server", from);
				locals.put("data", SyncCodec.decode(m.get(6).getAsString()));
				incoming(() -> platform.fire("sync message", name, locals, null));
				break;
			}
			case "b":
				if (!own && settings.acceptBroadcasts) {
					String text = oneLine(m.get(3).getAsString());
					incoming(() -> platform.broadcast(text));
				}
				break;
			case "c": {
				String target = m.get(3).isJsonNull() ? null : m.get(3).getAsString();
				if (!own && (target == null || target.equalsIgnoreCase(settings.serverName)))
					runCommand(m.get(4).getAsString(), from);
				break;
			}
			case "h":
				// An own heartbeat counts as an echo, just as a probe does.
				if (!own) heardHeartbeat(m.get(3), true, 0);
				else heardOwnHeartbeat();
				break;
			case "e":
				if (own) heardOwnHeartbeat();
				break;
			case "x":
				// Another server said goodbye; presence learns when.
				if (!own) presence.stopped(from, its, millis());
				break;
			default:
				break;
			}
		} catch (IllegalStateException | IndexOutOfBoundsException | UnsupportedOperationException | NumberFormatException | ClassCastException e) {
			// Malformed JSON or fields of the wrong type end here: the message is dropped, with at
			// most one warning a minute.
			say("message", "Something that is not a HyperSync message was published on " + channel + "; it was left out.");
		}
	}

	/** Another server (or this one, with {@code from} null) changed a thing; it is read again. */
	private void heardChange(Ref.Kind kind, String name, String owner, String from) {
		// Locks are never cached, a score needs its member as owner, and names and owners must
		// pass validName.
		if (kind == null || kind == Ref.Kind.LOCK || !validName(name) || owner != null && !validName(owner)
				|| kind == Ref.Kind.SCORE && owner == null) return;
		if (owner != null && kind != Ref.Kind.SCORE) {
			try {
				// Normalises the uuid text, so the Ref equals the one already cached.
				owner = UUID.fromString(owner).toString();
			} catch (IllegalArgumentException e) {
				return;
			}
		}
		Ref ref = new Ref(kind, name, owner);
		if (kind != Ref.Kind.SCORE && kind != Ref.Kind.BOARD) {
			if (owner != null) notePlayerName(kind, ref.indexName());
		} else {
			// A board or score change schedules a board refresh and pins the board's entry, if
			// there is room.
			boardChanged(name);
			entry(new Ref(Ref.Kind.BOARD, name, null), true);
		}
		// Read again if cached, or if it is an open thing that fits; a new open entry is pinned.
		// Uncached player things are only noted.
		if (cache.containsKey(ref) || owner == null && entry(ref, true) != null) fetch(ref, from, null);
	}

	/** The heartbeat of a server, heard live or read from Redis with the time it has left. */
	private void heardHeartbeat(JsonElement json, boolean live, long left) {
		Presence.Server server = json == null ? null : Presence.parse(json);
		if (server == null) return;
		// Heard live, the heartbeat is from now. Read from Redis, it was written silence minus the
		// time left ago; for example, silence 30000 with 25000 left means 5000 ms ago.
		Presence.Heard heard = presence.heard(server, live ? millis() : millis() - Math.max(0, server.silence - left));
		if (heard == Presence.Heard.OWN_NAME && live) {
			say("name", "Another server calls itself \"" + settings.serverName
					+ "\" too. Give each server its own server-name in HyperSync's config.yml; until then both are mixed up.");
		} else if (heard == Presence.Heard.TWINS && live) {
			say("twins", "Two servers call themselves \"" + server.name
					+ "\"; the second is left out until each has its own server-name.");
		}
	}

	/** Publishes a message only this server listens for, to tell the bus still works. */
	private void probe() {
		// Only while all connections are up and the server is not leaving. An "e" is acted on only
		// by this run.
		if (allUp() && !leaving)
			reads.submit(Op.optional(Collections.singletonList(Resp.command("PUBLISH", channel, bus("e").toString())),
					probeMillis, IGNORE));
	}

	/** This server's own heartbeat or probe came back; after a long silence presence gets grace. */
	private void heardOwnHeartbeat() {
		long now = millis();
		// After a gap of more than one and a half probes plus 500 ms, presence gets grace; with
		// probes every 5000 ms, that is a gap over 8000 ms.
		if (now - echo > probeMillis * 3 / 2 + 500) presence.grace(now);
		echo = now;
	}

	/** Milliseconds of a monotonic clock. */
	static long millis() {
		// Monotonic rather than wall time: used for local intervals, and turned into Redis time
		// with clockAhead.
		return System.nanoTime() / 1_000_000;
	}

	/** Writes this server's heartbeat to Redis and publishes it. */
	private void heartbeat() {
		if (!allUp() || leaving) return;
		String json = presence.heartbeat();
		JsonArray message = bus("h");
		message.add(SyncCodec.parse(json));
		String name = settings.serverName.toLowerCase(Locale.ROOT);
		List<byte[][]> commands = new ArrayList<>();
		// The key lives silenceMillis, so a server that stops sending drops out, and loadServers
		// then removes it from idx:srv.
		commands.add(Resp.command("SET", prefix + "srv:" + name, json, "PX", settings.silenceMillis));
		commands.add(Resp.command("SADD", prefix + "idx:srv", name));
		commands.add(Resp.command("PUBLISH", channel, message.toString()));
		reads.submit(Op.optional(commands, settings.heartbeatMillis, IGNORE));
	}

	/** Remembers the name of a player, to be written to Redis. */
	void rememberName(String uuid, String name) {
		// Uuids beyond 10000 unwritten are not kept; a uuid already waiting can still get its
		// newer name.
		if (unwritten.size() < 10_000) unwritten.put(uuid, name);
		writeNames();
	}

	/** Writes the names not written yet, 500 at a time. */
	private void writeNames() {
		if (!allUp() || unwritten.isEmpty()) return;
		Map<String, String> now = new LinkedHashMap<>();
		// Takes up to 500 entries in map order.
		for (Map.Entry<String, String> each : unwritten.entrySet())
			if (now.size() < 500) now.put(each.getKey(), each.getValue());
		List<byte[][]> commands = new ArrayList<>();
		for (Map.Entry<String, String> each : now.entrySet()) {
			// names maps "p:" + uuid to the name; uuids maps the lowercased name to the uuid,
			// which the scripts use to resolve "n:" members.
			commands.add(Resp.command("HSET", prefix + "names", "p:" + each.getKey(), each.getValue()));
			commands.add(Resp.command("HSET", prefix + "uuids", each.getValue().toLowerCase(Locale.ROOT), each.getKey()));
		}
		submitRead(Op.optional(commands, 10_000, new Op.Done() {
			public void done(List<Object> replies) {
				// remove(key, value) keeps an entry whose name changed meanwhile, so the newer
				// name is written in a later round.
				for (Map.Entry<String, String> each : now.entrySet()) unwritten.remove(each.getKey(), each.getValue());
				// A full batch may mean more are waiting, so another round starts.
				if (now.size() == 500) writeNames();
			}

			public void failed(String why) {
				// Tries again a second later; writeNames does nothing while a connection is down.
				later(1_000, () -> writeNames());
			}
		}));
	}

	/** Players came or went; the heartbeat is sent soon. */
	void playersChanged() {
		// Joins and leaves within 100 ms lead to one heartbeat.
		if (heartbeatSoon.compareAndSet(false, true)) later(100, () -> {
			heartbeatSoon.set(false);
			heartbeat();
		});
	}

	/** What changed in presence since last asked. */
	List<Presence.Change> presenceChanges() {
		long now = millis();
		// Nothing is reported before the first connection. While disconnected, echo is passed as
		// Long.MIN_VALUE in its place.
		return presenceReady ? presence.tick(now, connected ? echo : Long.MIN_VALUE) : Collections.emptyList();
	}

	/** Reads the things of a player who logs in, waiting at most login-wait time. */
	void preload(String uuid) throws InterruptedException {
		if (!connected || settings.loginWaitMillis <= 0) return;
		List<Ref> refs = ofPlayer(uuid);
		// The latch counts once per ref: at once when there is no room, otherwise when its fetch
		// completes, including after failures and skipped reads.
		CountDownLatch latch = new CountDownLatch(refs.size());
		for (Ref ref : refs) {
			if (roomFor(ref, false) == null) {
				latch.countDown();
				continue;
			}
			fetch(ref, null, latch::countDown);
		}
		// Returns after login-wait even if not every read has finished.
		latch.await(settings.loginWaitMillis, TimeUnit.MILLISECONDS);
	}

	/** Hands over how many milliseconds Redis took to answer a PING. */
	void ping(Consumer<Object> then) {
		long started = System.nanoTime();
		Ref ref = new Ref(Ref.Kind.VALUE, "ping", null);
		waiting(then, "ping", wait -> submitWaiting(Op.of(Resp.command("PING"), new Op.Done() {
			public void done(List<Object> replies) {
				// Nanoseconds become milliseconds as a double; for example, 1_500_000 ns gives
				// 1.5.
				wait.finish((System.nanoTime() - started) / 1e6);
			}

			public void failed(String why) {
				wait.failed(ref, why);
			}
		}), wait, ref), null);
	}

	private interface Start {
		/** Sends what a wait waits for. */
		Op start(Wait wait);
	}

	/** What a read of Redis found. */
	private interface Found {
		/**
		 * expiresMillis is the TTL that was read; −1 means no timer.
		 */
		void found(Object value, long expiresMillis);
	}

	/** Where a read is handed over. */
	private interface Submit {
		/**
		 * Lets readNow send on the read worker, or on the write worker for fresh.
		 */
		boolean submit(Op op);
	}
}
