/*
 * Ref: the keys and indexes of shared things, and the checks on their names.
 */
package dev.zenlenix.sync;

import dev.zenlenix.lang.ScriptException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RefTest {
    @Test
    void keysAndIndexes() {
        // A key is the prefix, a letter for the kind and the name; with an owner, p goes before
        // the letter and the owner between, so LIST bag of abc gives hs:pl:abc:bag.
        assertEquals("hs:v:coins", new Ref(Ref.Kind.VALUE, "coins", null).key("hs:"));
        assertEquals("hs:pl:abc:bag", new Ref(Ref.Kind.LIST, "bag", "abc").key("hs:"));
        // A SCORE with owner p:abc is still keyed by the board name alone, hs:b:top, and its index
        // is idx:b.
        assertEquals("hs:b:top", new Ref(Ref.Kind.SCORE, "top", "p:abc").key("hs:"));
        assertEquals("hs:idx:b", new Ref(Ref.Kind.SCORE, "top", "p:abc").index("hs:"));
        assertEquals("hs:idx:c", new Ref(Ref.Kind.COOLDOWN, "kit", null).index("hs:"));
        // An owned DAILY is indexed under pidx:d; an unowned one drops its last @ part from the
        // index name, so login@a@2026-01-01 gives login@a, while a VALUE keeps a@b.
        assertEquals("hs:pidx:d", new Ref(Ref.Kind.DAILY, "login@2026-01-01", "abc").index("hs:"));
        assertEquals("login@a", new Ref(Ref.Kind.DAILY, "login@a@2026-01-01", null).indexName());
        assertEquals("a@b", new Ref(Ref.Kind.VALUE, "a@b", null).indexName());
        // Refs are equal only when kind, name and owner all match.
        assertEquals(new Ref(Ref.Kind.VALUE, "x", null), new Ref(Ref.Kind.VALUE, "x", null));
        assertNotEquals(new Ref(Ref.Kind.VALUE, "x", null), new Ref(Ref.Kind.VALUE, "x", "abc"));
        assertNotEquals(new Ref(Ref.Kind.VALUE, "x", null), new Ref(Ref.Kind.LIST, "x", null));
    }

    @Test
    void namesAreCheckedTrimmedAndInLowerCase() {
        // Names are trimmed and lower-cased.
        assertEquals("my coins", Ref.name("  My Coins ", "shared value"));
        // 200 characters pass and 201 do not; blank, null and a line break are each refused with a
        // ScriptException, and the blank one's message says empty.
        assertEquals("x".repeat(200), Ref.name("x".repeat(200), "lock"));
        assertTrue(assertThrows(ScriptException.class, () -> Ref.name("   ", "lock")).getMessage().contains("empty"));
        assertThrows(ScriptException.class, () -> Ref.name(null, "lock"));
        assertThrows(ScriptException.class, () -> Ref.name("x".repeat(201), "lock"));
        assertThrows(ScriptException.class, () -> Ref.name("a\nb", "lock"));
    }
}
