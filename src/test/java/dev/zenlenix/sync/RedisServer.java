/*
 * A real redis-server for the tests, on a free loopback port, started and stopped by them.
 */
package dev.zenlenix.sync;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Owns one redis-server process, its port and a temporary directory, all kept for the object's
 * life, so stop and then start bring back an empty server on the same port.
 */
final class RedisServer implements AutoCloseable {
    /**
     * Created on the first call to shared() and closed by a shutdown hook when the JVM ends.
     */
    private static RedisServer shared;

    final int port;
    private final List<String> options;
    private final File dir;
    private Process process;

    /** One redis-server for every test that needs no server of its own. */
    static synchronized RedisServer shared() {
        if (shared == null) {
            shared = new RedisServer();
            Runtime.getRuntime().addShutdownHook(new Thread(shared::close));
        }
        return shared;
    }

    /** Starts a redis-server with these options besides its port. */
    RedisServer(String... options) {
        // The port is chosen once here from a socket bound to port 0, so every later start reuses
        // it.
        this.port = freePort();
        this.options = Arrays.asList(options);
        try {
            this.dir = Files.createTempDirectory("redis").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        start();
    }

    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts it again on the same port, empty. */
    void start() {
        // --save "" and --appendonly no keep nothing on disk, so a restart comes up empty;
        // ReconnectTest expects its old value to be gone.
        List<String> command = new ArrayList<>(List.of("redis-server", "--bind", "127.0.0.1", "--save", "",
                "--appendonly", "no", "--dir", dir.getPath()));
        command.addAll(options);
        String at = String.valueOf(port);
        // With --tls-cert-file among the options, the plain port is turned off (0) and the chosen
        // port serves TLS, so cli cannot reach that server.
        command.addAll(options.contains("--tls-cert-file") ? List.of("--port", "0", "--tls-port", at) : List.of("--port", at));
        try {
            // Output and errors both go to a log file in dir.
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "log")).start();
        } catch (IOException e) {
            throw new IllegalStateException("redis-server is needed for the tests", e);
        }
        // Tries to connect every 50 ms for up to 10 seconds; the first connection that opens means
        // the server is ready.
        for (long until = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < until; ) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                sleep(50);
            }
        }
        throw new IllegalStateException("redis-server did not start on " + port);
    }

    void stop() {
        // Waits for the process to exit, so it is gone before start runs again on its port.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Stops only a live process, so calling close after stop, or twice, does nothing more.
        if (process != null && process.isAlive()) stop();
    }

    /** What redis-cli answers to a command on this server (plain port only). */
    String cli(String... command) {
        List<String> all = new ArrayList<>(List.of("redis-cli", "-p", String.valueOf(port)));
        all.addAll(Arrays.asList(command));
        try {
            Process cli = new ProcessBuilder(all).redirectErrorStream(true).start();
            // Reads all output before waitFor, so a large reply cannot stall the child on a full
            // pipe; the trim lets GET compare as plain text such as "6".
            String out = new String(cli.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            cli.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing.
     */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
