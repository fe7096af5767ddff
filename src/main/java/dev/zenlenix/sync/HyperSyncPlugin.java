/*
 * The class the server loads. On enable it writes and reads config.yml, builds the Presence and the
 * SyncService of this start and registers the sync syntax with ZenleNix; it is the service's
 * Platform and the syntax's Host. It tells the service of players logging in, joining and leaving,
 * fires the presence events every half second, answers /hypersync, and on reload replaces the
 * service with the next one, which carries on what the old one had when both use the same data.
 */
package dev.zenlenix.sync;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.sync.redis.CommandWorker;
import dev.zenlenix.sync.script.SyncSyntax;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** HyperSync on a Bukkit server. */
public final class HyperSyncPlugin extends JavaPlugin implements Platform, SyncSyntax.Host, Listener {
    /** Tasks from other servers that may wait for the main thread before more are left out. */
    private static final int MOST_WAITING = 1_000;
    /** How long a closing service may take to send what is queued. */
    private static final long FLUSH_MILLIS = 3_000;

    private final AtomicInteger waiting = new AtomicInteger();
    private volatile SyncService sync;
    /** This start's run, and the generation of the service in use within it. */
    private String run;
    private int generation;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        SyncSyntax.register(this);
        getServer().getPluginManager().registerEvents(this, this);
        begin(read(), newRun(), 1, null, null);
        getServer().getScheduler().runTaskTimer(this, () -> {
            for (Presence.Change change : sync.presenceChanges())
                fire(change.event, change.key, change.locals, change.uuid == null ? null : UUID.fromString(change.uuid));
        }, 10, 10);
    }

    @Override
    public void onDisable() {
        if (sync != null) sync.close(FLUSH_MILLIS, true);
    }

    private Settings read() {
        return Settings.read(getConfig(), getDataFolder(), getServer().getPort(), getLogger()::warning);
    }

    private static String newRun() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Builds and starts the service of this generation. With the service before it, the new one
     * carries on with its cache and its waiting changes, and its presence takes over the old one's.
     */
    private void begin(Settings settings, String run, int generation, SyncService before, Presence presenceBefore) {
        this.run = run;
        this.generation = generation;
        Presence presence = new Presence(settings.serverName, run + "." + generation, getServer().getMaxPlayers(),
            getDescription().getVersion(), settings.silenceMillis);
        for (Player player : getServer().getOnlinePlayers()) presence.joined(player.getUniqueId().toString(), player.getName());
        if (presenceBefore != null) presence.takeOver(presenceBefore, before != null);
        CommandWorker.Rest rest = before == null ? new CommandWorker.Rest(new ArrayList<>(), 0, 0) : before.close(0, false);
        SyncService next = new SyncService(settings, this, presence, run, generation, rest, before);
        sync = next;
        // An unusable host was warned of by Settings; the service exists so scripts still run.
        if (!settings.unusable) next.start();
    }

    private void reload(CommandSender sender) {
        reloadConfig();
        Settings settings = read();
        SyncService old = sync;
        if (settings.sameData(old.settings)) {
            begin(settings, run, generation + 1, old, old.presence);
        } else {
            old.close(FLUSH_MILLIS, true);
            begin(settings, newRun(), 1, null, old.presence);
        }
        sender.sendMessage("HyperSync read config.yml again.");
    }

    // — the players ——————————————————————————————————————————————————————————

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        try {
            sync.preload(event.getUniqueId().toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String uuid = event.getPlayer().getUniqueId().toString();
        sync.presence.joined(uuid, event.getPlayer().getName());
        sync.rememberName(uuid, event.getPlayer().getName());
        sync.playersChanged();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sync.presence.left(event.getPlayer().getUniqueId().toString());
        sync.playersChanged();
    }

    // — /hypersync ———————————————————————————————————————————————————————————

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String what = args.length == 1 ? args[0].toLowerCase() : "";
        SyncService s = sync;
        switch (what) {
            case "status":
                sender.sendMessage("HyperSync: " + (s.isConnected() ? "connected" : "not connected (" + s.trouble() + ")"));
                sender.sendMessage("Redis " + s.redisVersion() + " at " + s.settings.redis);
                sender.sendMessage("This server: " + s.settings.serverName);
                sender.sendMessage("Changes queued: " + s.queued());
                sender.sendMessage("Cached: " + s.cached() + " thing(s), counted as " + s.cachedBytes() / 1024 + " KB");
                for (String line : s.presence.describe(SyncService.millis())) sender.sendMessage(line);
                return true;
            case "ping":
                s.ping(ms -> resume(() -> sender.sendMessage(ms == null ? "Redis did not answer."
                    : "Redis answered in " + String.format("%.1f", (Double) ms) + " ms.")));
                return true;
            case "reload":
                reload(sender);
                return true;
            default:
                sender.sendMessage("/hypersync status, /hypersync ping or /hypersync reload");
                return true;
        }
    }

    // — Platform —————————————————————————————————————————————————————————————

    public void warn(String line) {
        getLogger().warning(line);
    }

    public void info(String line) {
        getLogger().info(line);
    }

    public SyncService current() {
        return sync;
    }

    public boolean main(Runnable task) {
        if (waiting.incrementAndGet() > MOST_WAITING) {
            waiting.decrementAndGet();
            return false;
        }
        getServer().getScheduler().runTask(this, () -> {
            waiting.decrementAndGet();
            task.run();
        });
        return true;
    }

    public void mainAlways(Runnable task) {
        getServer().getScheduler().runTask(this, task);
    }

    public void fire(String event, String key, Map<String, Object> locals, UUID player) {
        ZenleNixAPI.fire(event, key, locals, player);
    }

    public void broadcast(String text) {
        getServer().broadcastMessage(text);
    }

    public void command(String command) {
        getServer().dispatchCommand(getServer().getConsoleSender(), command);
    }

    // — SyncSyntax.Host ——————————————————————————————————————————————————————

    public SyncService sync() {
        return sync;
    }

    public void resume(Runnable work) {
        getServer().getScheduler().runTask(this, work);
    }

    public boolean isMainThread() {
        return getServer().isPrimaryThread();
    }

    public String uuid(ExecutionContext ctx, String who) {
        String online = onlineUuid(who);
        if (online != null) return online;
        for (OfflinePlayer player : getServer().getOfflinePlayers())
            if (who.equalsIgnoreCase(player.getName())) return player.getUniqueId().toString();
        return null;
    }

    public String onlineUuid(String who) {
        return sync.presence.uuidOf(who);
    }

    public Object network(String what, String to) {
        Presence presence = sync.presence;
        switch (what) {
            case "players":
                if (to == null) return presence.players();
                List<String> on = presence.servers().get(to);
                return on == null ? new ArrayList<Object>() : new ArrayList<Object>(on);
            case "servers":
                return new ArrayList<Object>(presence.servers().keySet());
            case "name":
                return sync.settings.serverName;
            case "server of":
                return presence.serverOf(to);
            case "max":
                return presence.maxOf(to);
            default:
                return null;
        }
    }
}
