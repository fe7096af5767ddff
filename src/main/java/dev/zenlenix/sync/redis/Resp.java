/*
 * Encodes commands as RESP arrays of bulk texts and decodes replies into Java values. Simple
 * strings become String, errors RedisError, integers Long, bulk texts byte[], arrays List, and nil
 * becomes null. Reader.read resets a per-reply byte budget, then the recursive read dispatches on
 * the first byte. line, number and bulk consume exactly the bytes of each element, so the stream
 * is left at the next reply. Limits on line length, nesting depth, element count and total bytes
 * turn oversized or corrupt input into a ProtocolException instead of unbounded memory use.
 */
package dev.zenlenix.sync.redis;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * RESP2, the Redis wire protocol, and only the part this plugin needs: arrays of
 * bulk texts going out, and everything Redis can answer coming back.
 *
 * <p>The memory a reply may take is bounded in advance, not by lengths that
 * arrive on the wire: {@link Reader} refuses a reply that grows past its
 * {@code maxReply} bytes, and bulk texts and lists are grown as their content
 * actually arrives.</p>
 */
public final class Resp {

    /**
     * Caps on a single line, on list nesting depth and on the element count a list header may
     * announce.
     */
    static final int MAX_LINE = 16 * 1024;
    static final int MAX_DEPTH = 6;
    static final int MAX_ELEMENTS = 1_000_000;

    private Resp() {
    }

    /** The stream does not follow the protocol and cannot be read further. */
    public static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(final String message) {
            super(message);
        }
    }

    /** An error reply from Redis: the command did not run. */
    public static final class RedisError {
        public final String message;

        public RedisError(final String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** The arguments as a command's parts: byte arrays pass through untouched, anything else as its UTF-8 text. */
    public static byte[][] command(final Object... parts) {
        byte[][] out = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            // String.valueOf turns a number into its decimal text, so a database index of 3 is
            // sent as the text 3, and a null argument becomes the text null.
            out[i] = parts[i] instanceof byte[] ? (byte[]) parts[i] : bytes(String.valueOf(parts[i]));
        }
        return out;
    }

    /** A reply as text, or {@code null} for no reply or a list. */
    public static String text(final Object reply) {
        if (reply == null || reply instanceof List) {
            return null;
        }
        // A RedisError yields its message through toString, and a Long yields its decimal digits.
        return reply instanceof byte[] ? new String((byte[]) reply, StandardCharsets.UTF_8) : String.valueOf(reply);
    }

    /**
     * One command as a RESP array of bulk texts.
     */
    public static void write(final OutputStream out, final byte[][] command) throws IOException {
        // Example: command("PING") is written as *1\r\n$4\r\nPING\r\n. Lengths count bytes, so a
        // part is sent unchanged whatever it contains.
        out.write(bytes("*" + command.length + "\r\n"));
        for (final byte[] part : command) {
            out.write(bytes("$" + part.length + "\r\n"));
            out.write(part);
            out.write('\r');
            out.write('\n');
        }
    }

    /**
     * Reads one reply at a time from a stream. Reusable across replies; every
     * reading method leaves the stream at the start of the next reply, which is
     * what pipelines depend on.
     */
    public static final class Reader {
        private final InputStream in;
        private final int maxReply;
        /** Bytes still available during this reply. */
        private long left;
        /** A reply has begun and not yet been fully read. */
        private boolean inside;

        public Reader(final InputStream in, final int maxReplyBytes) {
            this.in = in;
            this.maxReply = maxReplyBytes;
        }

        /** The next reply, decoded; a Redis error reply comes back as a {@link RedisError}. @throws ProtocolException a framing failure. @throws java.io.EOFException the server closed the stream. */
        public Object read() throws IOException {
            // The budget starts afresh for each top-level reply, so maxReply limits one reply, not
            // the connection's total.
            left = maxReply;
            // inside stays false until the first byte of a reply arrives, so a timeout while
            // waiting at a boundary can be told apart from one in the middle of a reply.
            inside = false;
            final Object reply = read(0);
            // This line is reached only on success; if read throws, inside keeps the value it had
            // when the failure happened.
            inside = false;
            return reply;
        }

        /** Whether the current {@link #read} has begun a reply, as opposed to waiting at a boundary. */
        boolean inside() {
            return inside;
        }

        private Object read(final int depth) throws IOException {
            final int marker = in.read();
            if (marker < 0) {
                throw new EOFException("Redis closed the connection");
            }
            inside = true;
            switch (marker) {
                case '+':
                    return line();
                case '-':
                    return new RedisError(line());
                case ':':
                    return number(line());
                case '$': {
                    // A length of -1 is the RESP nil bulk and is returned as null; any other
                    // negative length is malformed.
                    final long length = number(line());
                    if (length == -1) {
                        return null;
                    }
                    if (length < 0) {
                        throw new ProtocolException("a text of " + length + " bytes");
                    }
                    // Charging the length before reading also bounds it by maxReply, an int, so
                    // the cast below cannot overflow: a length of 5,000,000,000 exhausts any
                    // budget and throws first.
                    spend(length);
                    return bulk((int) length);
                }
                case '*': {
                    final long count = number(line());
                    if (count == -1) {
                        return null;
                    }
                    // A count of -1 is the nil list; any other negative count, or one above
                    // MAX_ELEMENTS, is refused before anything is allocated.
                    if (count < 0 || count > MAX_ELEMENTS) {
                        throw new ProtocolException("a list of " + count + " elements");
                    }
                    // depth counts the enclosing lists from 0, so a list found inside six others
                    // is refused.
                    if (depth >= MAX_DEPTH) {
                        throw new ProtocolException("lists nested too deep");
                    }
                    // grown as the elements arrive, each one charged against the limit
                    final List<Object> list = new ArrayList<>((int) Math.min(count, 64));
                    for (long i = 0; i < count; i++) {
                        // Each element is charged 8 bytes up front, so a list of many empty or nil
                        // elements still uses up the budget: with maxReply 1,000,000, a list
                        // announcing 200,000 elements fails around its 125,000th element.
                        spend(8);
                        list.add(read(depth + 1));
                    }
                    return list;
                }
                default:
                    throw new ProtocolException("an unknown reply type " + marker
                            + " (is this really a Redis server?)");
            }
        }

        private void spend(final long size) throws ProtocolException {
            // left is a long, so charging a length above the int range cannot wrap it around.
            left -= size;
            if (left < 0) {
                throw new ProtocolException("a reply of more than " + maxReply + " bytes");
            }
        }

        private byte[] bulk(final int length) throws IOException {
            // grown in chunks: promised bytes that never arrive are never allocated
            byte[] out = new byte[Math.min(length, 8192)];
            int at = 0;
            while (at < length) {
                if (at == out.length) {
                    final byte[] more = new byte[(int) Math.min(length, (long) out.length * 2)];
                    System.arraycopy(out, 0, more, 0, at);
                    out = more;
                }
                // read may return fewer bytes than asked, so the loop continues until exactly
                // length bytes have arrived.
                final int n = in.read(out, at, out.length - at);
                if (n < 0) {
                    throw new EOFException("Redis closed the connection in the middle of a reply");
                }
                at += n;
            }
            // The two bytes after the content must be \r\n; consuming them keeps the stream
            // aligned at the next element.
            if (in.read() != '\r' || in.read() != '\n') {
                throw new ProtocolException("a text without its end");
            }
            return out;
        }

        private String line() throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream(32);
            while (true) {
                final int c = in.read();
                if (c < 0) {
                    throw new EOFException("Redis closed the connection in the middle of a reply");
                }
                if (c == '\r') {
                    // A \r must be followed by \n, so a line can never contain a bare \r.
                    if (in.read() != '\n') {
                        throw new ProtocolException("a line without its end");
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                // Each content byte is charged to the reply budget; the closing \r\n is not.
                spend(1);
                // The size is checked before the write, so at most MAX_LINE bytes (16,384) are
                // kept, and the byte after them fails.
                if (out.size() >= MAX_LINE) {
                    throw new ProtocolException("a line of more than " + MAX_LINE + " bytes");
                }
                out.write(c);
            }
        }

        private static long number(final String line) throws ProtocolException {
            try {
                return Long.parseLong(line);
            } catch (final NumberFormatException e) {
                // Only the first 40 characters of the bad line go into the message, with ...
                // marking the cut.
                throw new ProtocolException("'" + (line.length() > 40 ? line.substring(0, 40) + "..." : line)
                        + "' where a number belongs");
            }
        }
    }
}
