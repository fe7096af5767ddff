/*
 * Keeps the next reconnect wait as state that after() doubles and worked() resets, so one Backoff
 * serves one reconnect loop.
 */
package dev.zenlenix.sync.redis;

import java.util.concurrent.ThreadLocalRandom;

/**
 * How long the server waits between tries to get back to Redis once it could not:
 * {@value #FIRST}&nbsp;ms, doubling up to {@value #MOST}&nbsp;ms, with up to a quarter more added at random.
 *
 * <p>{@value #LOGIN}&nbsp;ms when Redis says the login was wrong.
 *
 * <p>When it reaches Redis again the wait goes back to the shortest.
 */
final class Backoff {

    private static final long FIRST = 500;
    private static final long MOST = 10_000;
    private static final long LOGIN = 30_000;

    private long next = FIRST;

    /** How long to wait before trying again, and the wait after that. */
    long after(Throwable why) {
        if (why instanceof RedisConnection.LoginException) {
            return LOGIN;
        }
        long now = next;
        next = Math.min(MOST, next * 2);
        // A random 0 to now/4 is added, so the first wait is 500 to 625 ms, then 1000 to 1250, and
        // from 10000 on it stays between 10000 and 12500; a login failure returns 30000 without
        // moving next.
        return now + ThreadLocalRandom.current().nextLong(now / 4 + 1);
    }

    /** Reached Redis again, so put the wait back to the shortest. */
    void worked() {
        next = FIRST;
    }
}
