/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): one server that loads the plug-in named by plugin.yml, with its players, its main thread,
 * its console and its commands.
 */
package org.bukkit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

public class Server {
    private final int port;
    private final File folder;
    private final Consumer<String> out;
    private final BukkitScheduler scheduler;
    private final PluginManager plugins;
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, OfflinePlayer> played = new LinkedHashMap<>();
    private final CommandSender console;
    private JavaPlugin plugin;

    /** A server on this game port, with its files in this folder, writing its log to out. */
    public Server(int port, File folder, Consumer<String> out) {
        this.port = port;
        this.folder = folder;
        this.out = out;
        this.scheduler = new BukkitScheduler(this::log);
        this.plugins = new PluginManager(this::log);
        this.console = out::accept;
    }

    /** Loads the main class that plugin.yml names, with its data folder, and enables it. */
    public JavaPlugin load() throws IOException, ReflectiveOperationException {
        Map<?, ?> yaml;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            yaml = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.getName()), description);
        log("Enabling " + description.getName() + " v" + description.getVersion());
        onMain(plugin::onEnable);
        return plugin;
    }

    /** Runs the work on the main thread and waits for it. */
    public void onMain(Runnable work) {
        try {
            scheduler.runTask(plugin, work).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log("A task threw " + e.getCause());
        }
    }

    /** A player logs in: an offline-mode UUID made from the name, the pre-login off the main thread, then the join. */
    public void join(String name) {
        UUID id = offlineId(name);
        plugins.callEvent(new AsyncPlayerPreLoginEvent(id));
        onMain(() -> {
            Player player = new Player(id, name);
            online.put(id, player);
            played.put(id, player);
            plugins.callEvent(new PlayerJoinEvent(player));
            log(name + " joined the game");
        });
    }

    public void quit(String name) {
        onMain(() -> {
            Player player = online.remove(offlineId(name));
            if (player == null) {
                log(name + " is not online");
                return;
            }
            plugins.callEvent(new PlayerQuitEvent(player));
            log(name + " left the game");
        });
    }

    /** The UUID an offline-mode server gives a name, the same on every server. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Disables the plug-in and stops the main thread. */
    public void stop() {
        if (plugin != null) {
            log("Disabling " + plugin.getDescription().getName());
            onMain(plugin::onDisable);
        }
        plugins.clear();
        scheduler.shutdown();
    }

    public void log(String line) {
        out.accept(line);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return plugins;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return played.values().toArray(new OfflinePlayer[0]);
    }

    public int getMaxPlayers() {
        return 20;
    }

    public int getPort() {
        return port;
    }

    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Shows the text to every player and the console. */
    public int broadcastMessage(String text) {
        log("[Broadcast] " + text);
        return online.size();
    }

    /** Runs a command line: the plug-in's own command, or any other, which is shown as run. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase();
        if (plugin != null && plugin.getDescription().getCommands().containsKey(label)) {
            return plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length));
        }
        log("Ran command: " + line);
        return true;
    }
}
