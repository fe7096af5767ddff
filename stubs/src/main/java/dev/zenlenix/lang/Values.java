/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): how
 * values read as text and as numbers.
 */
package dev.zenlenix.lang;

import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/** Values as text and as numbers. */
public final class Values {
    private Values() {
    }

    /** A value as text: nothing is empty, and a whole number shows as 5, not 5.0. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (value instanceof List) {
            StringJoiner out = new StringJoiner(", ", "[", "]");
            for (Object each : (List<?>) value) {
                out.add(each instanceof String ? "\"" + each + "\"" : text(each));
            }
            return out.toString();
        }
        if (value instanceof Map) {
            StringJoiner out = new StringJoiner(", ", "{", "}");
            for (Map.Entry<?, ?> each : ((Map<?, ?>) value).entrySet()) {
                out.add(each.getKey() + ": " + text(each.getValue()));
            }
            return out.toString();
        }
        return value.toString();
    }

    /** A value as it is named in an error message. */
    public static String describe(Object value) {
        if (value == null) {
            return "nothing";
        }
        if (value instanceof String) {
            return "the text \"" + value + "\"";
        }
        if (value instanceof Number) {
            return "the number " + text(value);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof List) {
            return "a list";
        }
        if (value instanceof Map) {
            return "a table";
        }
        return "a " + value.getClass().getSimpleName().replace("Value", "").toLowerCase() + " (" + text(value) + ")";
    }

    /** A value as a number: a number, or text that is one; otherwise null. */
    public static Double numberOrNull(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
