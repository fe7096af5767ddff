/*
 * CommandWorker.plain and transientError: which errors of Redis hold a change for another try.
 */
package dev.zenlenix.sync.redis;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommandWorkerTest {
    @Test
    void plainTakesOffTheScriptsWrapper() {
        // plain removes the script wrapper, each "@user_script:N:" part and a leading "-", leaving
        // the error raised inside the script.
        assertEquals("BUSY Redis is busy", CommandWorker.plain(
                "ERR Error running script (call to f_1): @user_script:3: -BUSY Redis is busy"));
        assertEquals("FULL", CommandWorker.plain("ERR Error running script: @user_script:1: @user_script:9: FULL"));
        assertEquals("WRONGTYPE Operation", CommandWorker.plain("WRONGTYPE Operation"));
        // Without a colon after the script tag, the text comes back unchanged.
        String noColon = "ERR Error running script @user_script:3";
        assertEquals(noColon, CommandWorker.plain(noColon));
    }

    @Test
    void onlyTheFirstWordMakesAnErrorTransient() {
        // An error is transient by its first word, here READONLY or LOADING. Inside a script
        // wrapper, the word is taken after plain strips it, so OOM counts.
        assertTrue(CommandWorker.transientError("READONLY You can't write against a read only replica."));
        assertTrue(CommandWorker.transientError("LOADING"));
        assertTrue(CommandWorker.transientError("ERR Error running script: @user_script:2: -OOM command not allowed"));
        // "ERR READONLY" starts with ERR, so it is not transient.
        assertFalse(CommandWorker.transientError("ERR READONLY"));
        assertFalse(CommandWorker.transientError("WRONGTYPE Operation against a key"));
    }
}
