/*
 * A server with the plug-in loaded, as the console program runs it: in this JVM, or a second one in
 * a child process. Lines go in as typed; what it prints is kept and waited for.
 */
package dev.zenlenix.sync;

import org.bukkit.console.Console;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.fail;

final class TestServer implements AutoCloseable {
    final String name;
    final File folder;
    private final List<String> lines = new ArrayList<>();
    private int mark;
    private Console console;
    private Process process;
    private OutputStream in;

    private TestServer(int port) {
        this.name = "server-" + port;
        try {
            this.folder = new File(Files.createTempDirectory("hypersync").toFile(), name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The config.yml of a test: the given Redis and key prefix, quick heartbeats, and more lines. */
    static String config(RedisServer redis, String prefix, String... more) {
        return "redis:\n  port: " + redis.port + "\n  key-prefix: \"" + prefix + "\"\n  read-timeout-ms: 1000\n"
                + "heartbeat-seconds: 1\n" + String.join("\n", more) + "\n";
    }

    /** A server in this JVM, with this config.yml, or none for the default. */
    static TestServer here(int port, String config) throws Exception {
        return prepare(port, config).start();
    }

    /** A server in this JVM with its config.yml written, not started yet. */
    static TestServer prepare(int port, String config) throws IOException {
        TestServer server = new TestServer(port);
        server.write(config);
        server.console = new Console(port, server.folder, server::add);
        return server;
    }

    TestServer start() throws Exception {
        console.start();
        return this;
    }

    /** A server in a child process, as the README starts one. */
    static TestServer child(int port, String config) throws IOException {
        TestServer server = new TestServer(port);
        server.write(config);
        String java = System.getProperty("java.home") + "/bin/java";
        server.process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "org.bukkit.console.Console", "--port", String.valueOf(port))
                .directory(server.folder.getParentFile()).redirectErrorStream(true).start();
        server.in = server.process.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) server.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        return server;
    }

    private void write(String config) throws IOException {
        File data = new File(folder, "plugins/HyperSync");
        data.mkdirs();
        if (config != null) Files.writeString(new File(data, "config.yml").toPath(), config);
    }

    File file(String name) {
        return new File(folder, "plugins/HyperSync/" + name);
    }

    /** The variables of the console's scripts (this JVM only). */
    Console console() {
        return console;
    }

    private synchronized void add(String line) {
        lines.add(line);
        notifyAll();
    }

    /** Types a line; on this JVM's server it returns once the line has run on the main thread. */
    void send(String line) {
        if (console != null) {
            console.line(line);
            return;
        }
        try {
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Only what is printed from now on counts for await and printed. */
    synchronized void mark() {
        mark = lines.size();
    }

    /** Waits for a line printed since the mark that holds the text, and returns it. */
    String await(String text) {
        return await(text, 15_000);
    }

    synchronized String await(String text, long millis) {
        long until = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = mark; i < lines.size(); i++) if (lines.get(i).contains(text)) return lines.get(i);
            long left = until - System.currentTimeMillis();
            if (left <= 0) fail(name + " did not print '" + text + "'; it printed:\n" + String.join("\n", lines));
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Types the line again and again, on this JVM's server, until what it prints holds the text. */
    void resend(String line, String text) {
        for (long until = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < until; RedisServer.sleep(100)) {
            mark();
            send(line);
            if (printed(text)) return;
        }
        await(text, 0);
    }

    /** Whether a line holding the text was printed since the mark. */
    synchronized boolean printed(String text) {
        for (int i = mark; i < lines.size(); i++) if (lines.get(i).contains(text)) return true;
        return false;
    }

    /** The value an expression shows, typed at this JVM's console. */
    String value(String expression) {
        int from;
        synchronized (this) {
            from = lines.size();
        }
        send(expression);
        synchronized (this) {
            for (int i = from; i < lines.size(); i++)
                if (!lines.get(i).startsWith("[HyperSync]") && !lines.get(i).startsWith("Event ")) return lines.get(i);
        }
        return fail(name + " printed nothing for " + expression);
    }

    @Override
    public void close() {
        if (console != null) {
            console.stop();
        } else if (process.isAlive()) {
            send("stop");
            try {
                if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
            } catch (InterruptedException e) {
                process.destroyForcibly();
            }
        }
    }
}
