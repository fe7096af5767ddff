/*
 * SyncCodec: what comes back as it went in, how deep it may nest, and what is refused.
 */
package dev.zenlenix.sync;

import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.LocationValue;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SyncCodecTest {
    @Test
    void roundTrips() {
        // Whole doubles are written without a fraction, while a float keeps its 2.5. "3" decodes
        // to the Double 3.0, not an Integer.
        assertEquals("3", SyncCodec.encode(3.0));
        assertEquals("2.5", SyncCodec.encode(2.5f));
        assertEquals(3.0, SyncCodec.decode("3"));
        Map<String, Object> table = new HashMap<>();
        table.put("a", 1);
        // In the JSON below, the null field is dropped from the table while the null list entry
        // stays.
        table.put("gone", null);
        List<Object> list = Arrays.asList("x", null, table, new DurationValue(5_000));
        String json = SyncCodec.encode(list);
        assertEquals("[\"x\",null,{\"type\":\"table\",\"fields\":{\"a\":1}},{\"type\":\"duration\",\"millis\":5000}]", json);
        // On the way back numbers are doubles and the table is a plain Map without "gone". The
        // null entry does not come back, so the list has three elements.
        assertEquals(Arrays.asList("x", Map.of("a", 1.0), new DurationValue(5_000)), SyncCodec.decode(json));
        LocationValue at = new LocationValue("w", 1, 2.5, 3, 0, 0);
        assertEquals(at, SyncCodec.decode(SyncCodec.encode(at)));
        // a player is shared as its name
        assertEquals("Steve", SyncCodec.decode(SyncCodec.encode(new EntityValue(UUID.randomUUID(), true, "Steve"))));
        // a number too big for a location is held to 1e15
        assertEquals(new LocationValue("w", 1e15, 0, -1e15, 0, 0), SyncCodec.decode(
                "{\"type\":\"location\",\"world\":\"w\",\"x\":2e20,\"y\":0,\"z\":-3e30,\"yaw\":0,\"pitch\":0}"));
    }

    @Test
    void nestingIsLimited() {
        Object deep = "x";
        // Sixteen levels of lists around a string still encode. The seventeenth level throws.
        for (int i = 0; i < 16; i++) deep = List.of(deep);
        SyncCodec.encode(deep);
        Object deeper = List.of(deep);
        assertThrows(ScriptException.class, () -> SyncCodec.encode(deeper));
        // Decoding 65 nested arrays gives null rather than throwing.
        assertNull(SyncCodec.decode("[".repeat(65) + "]".repeat(65)));
        // Brackets inside strings, even after an escaped quote, are not counted. Only the object
        // and its array make a depth of 2.
        assertEquals(2, SyncCodec.depth("{\"a\":[1,\"]]]\\\"[[[\"]}"));
    }

    @Test
    void refusals() {
        // Not a number, an entity that is not a player, and an unknown object are each refused.
        assertThrows(ScriptException.class, () -> SyncCodec.encode(Double.NaN));
        assertThrows(ScriptException.class, () -> SyncCodec.encode(new EntityValue(UUID.randomUUID(), false, "Zombie")));
        assertThrows(ScriptException.class, () -> SyncCodec.encode(new Object()));
        // Each of these decodes to null: trailing data, empty text, an unknown type, a table
        // without fields, an object without a type, an item, a number beyond double range, and
        // null itself.
        for (String bad : new String[] {"1,2", "", "[1] x", "{\"type\":\"nope\"}", "{\"type\":\"table\"}", "{\"a\":1}",
                "{\"type\":\"item\"}", "1e400", null})
            assertNull(SyncCodec.decode(bad), bad);
        // Inside a list, an out-of-range number is dropped while the rest is kept.
        assertEquals(new ArrayList<>(List.of(1.0)), SyncCodec.decode("[1, 1e400]"));
    }
}
