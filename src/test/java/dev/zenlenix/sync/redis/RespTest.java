/*
 * Resp: commands as they go out, replies as they come back, and the limits on a reply.
 */
package dev.zenlenix.sync.redis;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RespTest {
    /**
     * The second argument is the limit handed to Resp.Reader. The limit tests pass 100, or 1 << 20
     * for the long line.
     */
    static Resp.Reader reader(String wire, int max) {
        return new Resp.Reader(new ByteArrayInputStream(wire.getBytes(StandardCharsets.UTF_8)), max);
    }

    @Test
    void commandsAreArraysOfBulkTexts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The integer 12 goes out as bulk text. "é" has length 2 because lengths count UTF-8
        // bytes.
        Resp.write(out, Resp.command("SET", "k", 12, "é"));
        assertEquals("*4\r\n$3\r\nSET\r\n$1\r\nk\r\n$2\r\n12\r\n$2\r\né\r\n", out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void repliesOneAfterAnother() throws Exception {
        // The input runs through a simple string, an error, an integer, a bulk string holding
        // CRLF, a null bulk string, an array nesting an array and an empty bulk string, and a null
        // array.
        Resp.Reader in = reader("+OK\r\n-ERR bad\r\n:42\r\n$5\r\nhe\r\no\r\n$-1\r\n*2\r\n*1\r\n:1\r\n$0\r\n\r\n*-1\r\n", 1000);
        assertEquals("OK", in.read());
        assertInstanceOf(Resp.RedisError.class, in.read());
        // Integers come back as Long.
        assertEquals(42L, in.read());
        // The bulk string is read by its length, so the CRLF inside it is kept.
        assertEquals("he\r\no", Resp.text(in.read()));
        assertNull(in.read());
        List<?> nested = (List<?>) in.read();
        assertEquals(List.of(1L), nested.get(0));
        assertEquals("", Resp.text(nested.get(1)));
        assertNull(in.read());
        // Once the input is used up, the next read throws EOFException.
        assertThrows(EOFException.class, in::read);
    }

    @Test
    void limits() {
        // Each input must be refused: oversize bulk or array, an overlong line, seven nested
        // arrays, an unknown type, a negative length other than -1, a missing CRLF, a bad integer,
        // a bare CR, and an array count over a million.
        for (String bad : Arrays.asList("$200\r\n" + "x".repeat(200) + "\r\n", "*50\r\n" + ":1\r\n".repeat(50),
                "+" + "x".repeat(Resp.MAX_LINE + 1) + "\r\n", "*1\r\n".repeat(7) + ":1\r\n", "!3\r\n", "$-2\r\n",
                "$2\r\nabXY", ":12a\r\n", "+a\rb\r\n", "*1000001\r\n"))
            assertThrows(Resp.ProtocolException.class, () -> reader(bad, bad.startsWith("+x") ? 1 << 20 : 100).read(),
                    bad.substring(0, Math.min(20, bad.length())));
    }
}
