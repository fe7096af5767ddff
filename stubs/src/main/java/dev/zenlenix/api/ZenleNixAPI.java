/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): where
 * addons register their syntax and events, where events are fired, and how ZenleNix writes its own
 * values as JSON.
 */
package dev.zenlenix.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.DateValue;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.ItemValue;
import dev.zenlenix.runtime.LocationValue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/** What addons call. */
public final class ZenleNixAPI {
    private ZenleNixAPI() {
    }

    /** A statement an addon adds: matches only peeks, parse reads it. */
    public interface StatementRule {
        boolean matches(Reader r);

        Node.Statement parse(Reader r);
    }

    /** An expression an addon adds: matches only peeks, parse reads it. */
    public interface ExpressionRule {
        boolean matches(Reader r);

        Node.Expression parse(Reader r);
    }

    /** Runs when an event fires. */
    public interface Handler {
        void fire(String event, String key, Map<String, Object> locals, UUID player);
    }

    private static final List<StatementRule> STATEMENTS = new CopyOnWriteArrayList<>();
    private static final List<ExpressionRule> EXPRESSIONS = new CopyOnWriteArrayList<>();
    private static final Set<String> EVENTS = new CopyOnWriteArraySet<>();
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    public static void registerStatement(String addon, StatementRule rule) {
        STATEMENTS.add(rule);
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.add(rule);
    }

    public static void registerEvent(String addon, String[] words) {
        EVENTS.add(String.join(" ", words));
    }

    public static List<StatementRule> statements() {
        return STATEMENTS;
    }

    public static List<ExpressionRule> expressions() {
        return EXPRESSIONS;
    }

    public static void addHandler(Handler handler) {
        HANDLERS.add(handler);
    }

    /** Fires a registered event, with its key, its local variables and its player, to every handler. */
    public static void fire(String event, String key, Map<String, Object> locals, UUID player) {
        if (!EVENTS.contains(event)) {
            throw new IllegalArgumentException("No addon registered the event '" + event + "'");
        }
        for (Handler handler : HANDLERS) {
            handler.fire(event, key, locals, player);
        }
    }

    /** Forgets every rule, event and handler, as when the server stops. */
    public static void reset() {
        STATEMENTS.clear();
        EXPRESSIONS.clear();
        EVENTS.clear();
        HANDLERS.clear();
    }

    /** A location, item, duration or date as a JSON object whose "type" names it. */
    public static String encode(Object value) {
        JsonObject out = new JsonObject();
        if (value instanceof LocationValue l) {
            out.addProperty("type", "location");
            out.addProperty("world", l.world());
            out.addProperty("x", l.x());
            out.addProperty("y", l.y());
            out.addProperty("z", l.z());
            out.addProperty("yaw", l.yaw());
            out.addProperty("pitch", l.pitch());
        } else if (value instanceof ItemValue i) {
            out.addProperty("type", "item");
            out.addProperty("material", i.material());
            out.addProperty("amount", i.amount());
        } else if (value instanceof DurationValue d) {
            out.addProperty("type", "duration");
            out.addProperty("millis", d.millis);
        } else if (value instanceof DateValue d) {
            out.addProperty("type", "date");
            out.addProperty("millis", d.millis());
        } else {
            throw new ScriptException("ZenleNix cannot write " + value + " as JSON");
        }
        return out.toString();
    }

    /** The value encode wrote. */
    public static Object decode(String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        switch (o.get("type").getAsString()) {
            case "location":
                return new LocationValue(o.get("world").getAsString(), o.get("x").getAsDouble(), o.get("y").getAsDouble(),
                        o.get("z").getAsDouble(), o.get("yaw").getAsDouble(), o.get("pitch").getAsDouble());
            case "item":
                return new ItemValue(o.get("material").getAsString(), o.get("amount").getAsInt());
            case "duration":
                return new DurationValue(o.get("millis").getAsLong());
            case "date":
                return new DateValue(o.get("millis").getAsLong());
            default:
                throw new ScriptException("ZenleNix cannot read " + json);
        }
    }
}
