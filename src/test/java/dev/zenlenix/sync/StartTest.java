/*
 * Job 1: the server loads the plug-in, which writes and reads config.yml and connects to Redis with
 * the configured password, database and TLS, or warns and does not connect.
 */
package dev.zenlenix.sync;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each test runs a real server through TestServer against a real Redis process, on its own port so
 * server names and folders differ.
 */
class StartTest {
    @Test
    void job1WritesTheDefaultConfigAndConnectsWithPasswordAndDatabase() throws Exception {
        // This Redis requires a password. Try-with-resources stops it after the test.
        try (RedisServer redis = new RedisServer("--requirepass", "s3cret")) {
            // A null config writes no config.yml, so the plug-in writes its defaults. The server
            // is closed before the file it wrote is read.
            TestServer first = TestServer.here(32001, null);
            File config = first.file("config.yml");
            first.close();
            String defaults = Files.readString(config.toPath());
            assertTrue(defaults.contains("host: 127.0.0.1") && defaults.contains("port: 6379"), defaults);

            // The defaults are edited by exact text replacement, so this depends on the default
            // lines reading exactly so. "lots" is not a number, so it brings a warning while the
            // rest still connects.
            String mine = defaults.replace("port: 6379", "port: " + redis.port)
                    .replace("password: \"\"", "password: \"s3cret\"")
                    .replace("database: 0", "database: 2")
                    .replace("queue-size: 10000", "queue-size: lots");
            try (TestServer server = TestServer.here(32002, mine)) {
                // No mark has been set, so await searches from the first printed line and still
                // finds warnings printed during start.
                server.await("queue-size must be a number from 100 to 1000000; using 10000.");
                // The connect line names the selected database.
                assertTrue(server.await("Connected to Redis").contains("database 2"));
                server.await("Event sync connect");
                // The value may reach Redis after send returns, so the loop below polls up to 50
                // times, 100 ms apart, about 5 seconds in all.
                server.send("set shared \"coins\" to 5");
                String got = "";
                for (int i = 0; i < 50 && !got.equals("5"); i++, RedisServer.sleep(100))
                    got = redis.cli("-a", "s3cret", "--no-auth-warning", "-n", "2", "GET", "hypersync:v:coins");
                assertEquals("5", got);
            }
        }
    }

    @Test
    void job1AHostThatIsNotAPlainNameWarnsAndDoesNotConnect() throws Exception {
        // The shared Redis needs no password, so only the host can stop the connection.
        RedisServer redis = RedisServer.shared();
        try (TestServer server = TestServer.here(32003, "redis:\n  host: \"user@127.0.0.1\"\n  port: " + redis.port + "\n")) {
            server.await("redis.host must be only a host name or an IP address");
            // The test waits 1.5 seconds so a connection would have time to print before its
            // absence is checked.
            RedisServer.sleep(1_500);
            assertFalse(server.printed("Connected to Redis"));
            // value returns the first printed line that is neither a plug-in log line nor an event
            // line.
            assertEquals("false", server.value("sync is connected"));
        }
    }

    @Test
    void job1ConnectsOverTlsWithAPrivateCertificateAuthority() throws Exception {
        File dir = Files.createTempDirectory("tls").toFile();
        openssl(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=Test CA",
                "-keyout", "ca.key", "-out", "ca.pem");
        openssl(dir, "req", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-keyout", "redis.key", "-out", "redis.csr");
        Files.writeString(new File(dir, "ext").toPath(), "subjectAltName=IP:127.0.0.1,DNS:localhost\n");
        openssl(dir, "x509", "-req", "-in", "redis.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial",
                "-days", "2", "-extfile", "ext", "-out", "redis.pem");
        // With tls-auth-clients set to no, Redis asks no client certificate, so the plug-in needs
        // only the CA file.
        try (RedisServer redis = new RedisServer("--tls-cert-file", dir + "/redis.pem", "--tls-key-file", dir + "/redis.key",
                "--tls-ca-cert-file", dir + "/ca.pem", "--tls-auth-clients", "no")) {
            String config = "redis:\n  port: " + redis.port + "\n  tls: true\n  tls-ca-file: ca.pem\n";
            // prepare, not here, is used because ca.pem must be copied into the plug-in folder
            // before the server starts. The config names it by a relative path.
            TestServer server = TestServer.prepare(32004, config);
            Files.copy(new File(dir, "ca.pem").toPath(), server.file("ca.pem").toPath());
            try (TestServer again = server.start()) {
                // A TLS connection is marked by ", TLS" in the connect line.
                assertTrue(again.await("Connected to Redis").contains(", TLS"));
                again.await("Event sync connect");
            }
        }
    }

    /**
     * Runs openssl in the given folder and fails the test with its output if it does not end
     * within 30 seconds with exit code 0.
     */
    private static void openssl(File dir, String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "openssl";
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Output is read fully before waitFor, so a full pipe cannot block the process.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, out);
    }
}
