/*
 * Stand-in for a Bukkit server's console, with the ZenleNix scripting plug-in (neither is served by a
 * registry): starts a Server that loads the plug-in and reads lines. `join NAME` and `quit NAME` move
 * players, `/COMMAND ARGS` runs a command, `stop` ends, `as NAME: LINE` runs a script line as that
 * player, and any other line is a script line for ZenleNix. It prints the log, broadcasts, commands
 * run and every event fired with its locals.
 */
package org.bukkit.console;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.LineReader;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;

import org.bukkit.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class Console implements ExecutionContext.Host {
    public final Server server;
    /** The console's script variables, by lower-case name. */
    public final Map<String, Object> variables = new ConcurrentHashMap<>();
    private final Consumer<String> out;

    /** A console for a server on this game port, with its files under this folder. */
    public Console(int port, File folder, Consumer<String> out) {
        this.out = out;
        this.server = new Server(port, folder, out);
    }

    /** Starts the server and the plug-in; events are printed as they fire. */
    public void start() throws Exception {
        ZenleNixAPI.addHandler((event, key, locals, player) -> out.accept("Event " + event + " [" + key + "] "
                + Values.text(new TreeMap<>(locals)) + (player == null ? "" : " player " + player)));
        server.load();
    }

    /** Handles one line as typed; false once it was stop. */
    public boolean line(String line) {
        String text = line.trim();
        String[] words = text.split("\\s+", 2);
        if (text.isEmpty()) {
            return true;
        } else if (text.equals("stop")) {
            stop();
            return false;
        } else if (words[0].equals("join") && words.length == 2) {
            server.join(words[1]);
        } else if (words[0].equals("quit") && words.length == 2) {
            server.quit(words[1]);
        } else if (text.startsWith("/")) {
            server.onMain(() -> server.dispatchCommand(server.getConsoleSender(), text.substring(1)));
        } else if (words[0].equals("as") && words.length == 2 && words[1].contains(":")) {
            String name = words[1].substring(0, words[1].indexOf(':')).trim();
            EntityValue player = new EntityValue(Server.offlineId(name), true, name);
            String script = words[1].substring(words[1].indexOf(':') + 1);
            server.onMain(() -> LineReader.run(script, new ExecutionContext(this, variables, player)));
        } else {
            server.onMain(() -> LineReader.run(text, new ExecutionContext(this, variables, null)));
        }
        return true;
    }

    public void stop() {
        server.stop();
        ZenleNixAPI.reset();
    }

    public void runLater(long ticks, Runnable work) {
        server.getScheduler().runTaskLater(null, work, ticks);
    }

    public void print(String line) {
        out.accept(line);
    }

    /** java org.bukkit.console.Console [--port N]: a server named server-N, with its files in ./server-N. */
    public static void main(String[] args) throws Exception {
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 25565;
        Console console = new Console(port, new File("server-" + port), line -> {
            synchronized (System.out) {
                System.out.println(line);
                System.out.flush();
            }
        });
        console.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!console.line(line)) {
                return;
            }
        }
        console.stop();
    }
}
