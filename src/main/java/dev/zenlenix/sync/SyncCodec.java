/*
 * Turns values into JSON text and back so they can be shared. encode walks a value with json, one
 * nesting level at a time, and refuses anything past MAX_DEPTH. decode first lets parse check the
 * raw text's bracket depth and read it strictly, then rebuilds the value with value. Numbers,
 * true/false, texts and lists map straight onto JSON. Tables are wrapped as an object with type
 * "table" and their fields, while locations, items, durations and dates go through
 * ZenleNixAPI's own encode and decode, with plainNumbers tidying their numbers on the way back.
 * Encoding throws ScriptException on what it cannot share, while decoding gives null instead.
 */
package dev.zenlenix.sync;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.DateValue;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ItemValue;
import dev.zenlenix.runtime.LocationValue;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts the data `shared` can carry to a text form and back again.
 *
 * The form is plain JSON.
 * JSON by itself would flatten things that are not plain numbers and texts, so each of those is written out
 * as an object that says what it is.
 * A table is marked too, so a list of texts is not mistaken for a table,
 * and a text is not mistaken for a table whose only key is `type`.
 *
 * A copy that will not parse cleanly or nests too deep is thrown away
 * rather than made an attempt at.
 */
final class SyncCodec {

    /** A list or table nested deeper is turned away rather than taken apart to the end. */
    private static final int MAX_DEPTH = 16;

    /** Depth the parser itself will not go past. */
    private static final int MAX_JSON_DEPTH = 64;

    /** The parsing is done by Gson's adapter for JSON trees. */
    private static final TypeAdapter<JsonElement> STRICT = new Gson().getAdapter(JsonElement.class);

    /**
     * Everything here is static, so no instance is ever made.
     */
    private SyncCodec() {
    }

    /**
     * Starts at depth 0. A ScriptException from json or number passes straight out to the caller,
     * so no text comes back for a value that cannot be shared.
     */
    static String encode(Object value) {
        return json(value, 0).toString();
    }

    /**
     * depth counts the lists and tables entered so far, so a value reached through 17 of them
     * fails the check against MAX_DEPTH 16 and throws.
     */
    private static JsonElement json(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new ScriptException("A list or table nested more than " + MAX_DEPTH + " deep cannot be shared");
        }
        if (value == null) {
            return JsonNull.INSTANCE;
        }

        //Check a number first; a Number is one, whatever class it is.
        if (value instanceof Number) {
            // Every Number becomes a double first, and number() then writes 3.0 as 3 and keeps 2.5
            // as 2.5; NaN or infinity throws.
            return new JsonPrimitive(number(((Number) value).doubleValue()));
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object each : (List<?>) value) {
                // Each element is one level deeper, and a null element becomes JSON null, which
                // value() leaves out of the list when it is read back.
                array.add(json(each, depth + 1));
            }
            return array;
        }

        //A table is written as its fields, marked so it reads back as a table.
        if (value instanceof Map) {
            JsonObject fields = new JsonObject();
            for (Map.Entry<?, ?> each : ((Map<?, ?>) value).entrySet()) {
                //An empty box is just no value, the same as not being there.
                if (each.getValue() == null) {
                    continue;
                }
                // String.valueOf turns every key into text, so a number key 1 is written as "1"
                // and reads back as a text key.
                fields.add(String.valueOf(each.getKey()), json(each.getValue(), depth + 1));
            }
            JsonObject table = new JsonObject();
            // decode only rebuilds a table from an object whose type is "table", which keeps a
            // table apart from a list and from plain text.
            table.addProperty("type", "table");
            table.add("fields", fields);
            return table;
        }

        //Location, item, duration and date are written the way the language itself writes them.
        if (value instanceof LocationValue || value instanceof ItemValue
            || value instanceof DurationValue || value instanceof DateValue) {
            // The text ZenleNixAPI.encode gives is parsed into a tree so it can sit inside a
            // surrounding list or table; value() only rebuilds such an object when its type field
            // is location, item, duration or date.
            return new JsonParser().parse(ZenleNixAPI.encode(value));
        }

        //A player is shared as text, not as a pointer to them.
        if (value instanceof EntityValue && ((EntityValue) value).isPlayer()) {
            // Only players pass here, as their toString text, and they read back as plain text.
            // Any other entity falls through to the error below.
            return new JsonPrimitive(value.toString());
        }
        if (value instanceof CharSequence) {
            return new JsonPrimitive(value.toString());
        }
        throw new ScriptException("Only numbers, texts, true/false, lists, tables, locations, items, durations and dates can be shared, not " + Values.describe(value));
    }

    /** JSON has no way to say a number is not a number or goes on for ever, so it is not accepted. */
    static Number number(double d) {
        // NaN and infinity throw. Otherwise a whole value whose size is under 1e15 becomes a long
        // so it prints without a fraction: 42.0 gives 42, while 0.5 and 1e15 itself stay doubles.
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new ScriptException("That number is too big to be shared");
        }
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return (long) d;
        }
        return d;
    }

    //## Reading a shared value back

    /**
     * Reads a shared value back, or nothing if the copy will not parse cleanly,
     * is too deeply nested, or is not such a value at all.
     */
    static Object decode(String text) {
        // parse does the depth check and the strict reading, so a null here means the text was
        // refused before any value was built.
        JsonElement json = parse(text);
        if (json == null) {
            return null;
        }
        try {
            // Any RuntimeException while rebuilding, such as a table object with no fields or a
            // ZenleNixAPI.decode that throws, gives null for the whole copy.
            return value(json, 0);
        } catch (RuntimeException e) {
            //A malformed copy is just not a value.
            return null;
        }
    }

    //## The JSON that crossed, taken apart

    /**
     * Takes the JSON apart, or gives nothing if it will not parse cleanly, has nothing after it,
     * or is nested more than {@value #MAX_JSON_DEPTH} deep.
     */
    static JsonElement parse(String json) {
        // Null text is refused. The bracket count runs before any parsing, so text nested past 64
        // never reaches Gson.
        if (json == null || depth(json) > MAX_JSON_DEPTH) {
            return null;
        }
        // The text is wrapped in brackets so the reader sees one array. An empty text becomes []
        // with no element, and "1,2" gives two elements; both are refused below.
        JsonReader reader = new JsonReader(new StringReader("[" + json + "]"));
        try {
            JsonElement whole = STRICT.read(reader);
            // Anything left after the array, as with "1],[2", means the copy is refused rather
            // than partly read.
            if (reader.peek() != JsonToken.END_DOCUMENT || !whole.isJsonArray()) {
                return null;
            }
            JsonArray array = whole.getAsJsonArray();
            return array.size() == 1 ? array.get(0) : null;
        } catch (IOException | JsonParseException | IllegalStateException | NumberFormatException e) {
            //One strict parser, and one reason to refuse a copy it cannot read cleanly.
            return null;
        }
    }

    /**
     * Past MAX_DEPTH or on JSON null this gives null, and both callers drop nulls, so an over-deep
     * part vanishes rather than failing the whole copy.
     */
    private static Object value(JsonElement json, int depth) {
        if (depth > MAX_DEPTH || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonPrimitive()) {
            JsonPrimitive value = json.getAsJsonPrimitive();
            if (value.isBoolean()) {
                return value.getAsBoolean();
            }
            if (value.isNumber()) {
                // Every number reads back as a Double, whole or not. A number too large for a
                // double, such as 1e400, reads as infinity and is dropped.
                double d = value.getAsDouble();
                return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
            }
            // Any other primitive is text; a shared player arrives here as plain text too.
            return value.getAsString();
        }
        if (json.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement each : json.getAsJsonArray()) {
                // Null elements are left out, so [1, null, 2] reads back as a two-element list.
                Object value = value(each, depth + 1);
                if (value != null) {
                    out.add(value);
                }
            }
            return out;
        }

        JsonObject object = json.getAsJsonObject();
        JsonElement type = object.get("type");
        // An object with no primitive type field is not a value, and neither is one whose type
        // names nothing in the switch below.
        if (type == null || !type.isJsonPrimitive()) {
            return null;
        }
        switch (type.getAsString()) {
            case "table": {
                Map<String, Object> out = new LinkedHashMap<>();
                // getAsJsonObject("fields") gives null or throws when fields is missing or not an
                // object, and the exception that follows makes decode return null.
                for (Map.Entry<String, JsonElement> each : object.getAsJsonObject("fields").entrySet()) {
                    Object value = value(each.getValue(), depth + 1);
                    if (value != null) {
                        out.put(each.getKey(), value);
                    }
                }
                return out;
            }
            case "location":
            case "item":
            case "duration":
            case "date": {
                //The value is written back through the language the same way it came in, so its own rules take it apart.
                return ZenleNixAPI.decode(plainNumbers(object, 0).toString());
            }
            default:
                return null;
        }
    }

    /** Copies the JSON with whole numbers written without a fraction, and numbers out of range held to 1e15 either way. */
    private static JsonElement plainNumbers(JsonElement json, int depth) {
        // Parts past MAX_DEPTH become JSON null rather than failing.
        if (depth > MAX_DEPTH) {
            return JsonNull.INSTANCE;
        }
        if (json.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> each : json.getAsJsonObject().entrySet()) {
                out.add(each.getKey(), plainNumbers(each.getValue(), depth + 1));
            }
            return out;
        }
        if (json.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement each : json.getAsJsonArray()) {
                out.add(plainNumbers(each, depth + 1));
            }
            return out;
        }
        if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) {
            return json;
        }
        double n = json.getAsDouble();
        // A size over 1e15, infinity included, is held to 1e15 with the number's sign: 2e20 gives
        // 1e15 and -2e20 gives -1e15.
        if (Double.isNaN(n) || Math.abs(n) > 1e15) {
            return new JsonPrimitive(Math.copySign(1e15, n));
        }
        // Whole numbers become longs so 5.0 is written 5, while 2.5 stays 2.5.
        return new JsonPrimitive(n == Math.rint(n) ? (Number) (long) n : (Number) n);
    }

    /**
     * How deep the copy nests.
     *
     * <p>Counted over the text itself, before it is parsed.
     * A bracket inside a text counts for nothing.
     */
    static int depth(String json) {
        // Counts nesting the way the parser will see it. For {"a":[1,"]"]} the most is 2, since
        // the bracket inside the quoted text is skipped.
        int depth = 0;
        int most = 0;
        boolean inText = false;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inText) {
                // A backslash skips the next character, so an escaped quote does not end the text.
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inText = false;
                }
                continue;
            }
            switch (c) {
                case '"':
                    inText = true;
                    break;
                case '[':
                case '{':
                    most = Math.max(most, ++depth);
                    break;
                case ']':
                case '}':
                    // Extra closing brackets only lower the running count; most keeps the highest
                    // level reached.
                    depth--;
                    break;
            }
        }
        return most;
    }
}
