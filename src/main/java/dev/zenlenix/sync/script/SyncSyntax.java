/*
 * Registers the sync vocabulary with ZenleNix: shared values, lists and sets, leaderboard
 * scores, cooldowns, locks, daily claims, cross-server messages and network queries. Each rule
 * pairs a matches predicate, which only peeks at words, with a parse function that consumes the
 * words and returns a closure. That closure later runs against an ExecutionContext. Names and
 * owners are evaluated only when a line runs, turned into Ref values and handed to the SyncService
 * from the Host. Lines that need a reply go through await, which suspends the script, copies its
 * frames and resumes them once the answer arrives. Sub-expressions and targets are read through
 * the reader's internal parser, reached by reflection.
 */
package dev.zenlenix.sync.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.DurationValue;
import dev.zenlenix.runtime.EntityValue;
import dev.zenlenix.runtime.ExecutionContext;
import dev.zenlenix.sync.Ref;
import dev.zenlenix.sync.SyncService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The sync ZenleNix: {@code shared ...} and {@code sync ...} statements and
 * expressions, registered with ZenleNixAPI. Lines that ask Redis end in
 * {@code and wait} and go on once the answer is in.
 */
public final class SyncSyntax {

    /**
     * The bridge to the running server. await depends on isMainThread and resume to choose where a
     * reply continues, and the uuid and onlineUuid lookups feed owner and member keys.
     */
    public interface Host {
        SyncService sync();

        /** Run the work on the server's main thread. */
        void resume(Runnable work);

        boolean isMainThread();

        /** The UUID for a player name, or null if none is known. */
        String uuid(ExecutionContext ctx, String who);

        /** The UUID of an online player by name, or null if there is none. */
        String onlineUuid(String who);

        /** A network query, such as "players", "servers", "name", "server of" or "max". */
        Object network(String what, String to);
    }

    /** The addon id the syntax and events are registered under. */
    public static final String ADDON = "HyperSync";

    /** The events registered for the addon. */
    public static final String[] EVENTS = {"sync message", "sync connect", "sync disconnect",
            "sync join", "sync quit", "sync switch", "sync server online", "sync server offline",
            "shared change"};

    /** Where the rules go; ZENLENIX hands them to ZenleNixAPI. */
    interface Registrar {

        /**
         * The default registrar, used by the public register; the package-level register(host, to)
         * can take another Registrar, which then collects the rules instead.
         */
        Registrar ZENLENIX = new Registrar() {
            public void statement(ZenleNixAPI.StatementRule rule) {
                ZenleNixAPI.registerStatement(ADDON, rule);
            }

            public void expression(ZenleNixAPI.ExpressionRule rule) {
                ZenleNixAPI.registerExpression(ADDON, rule);
            }
        };

        void statement(ZenleNixAPI.StatementRule rule);

        void expression(ZenleNixAPI.ExpressionRule rule);
    }

    /** Ten years: the longest length of time a line accepts. */
    private static final long LONGEST = 10L * 365 * 24 * 60 * 60 * 1000;

    /**
     * The host is kept for the lifetime of every registered rule, because the closures call sync()
     * and host at run time, not at parse time.
     */
    private final Host host;

    private SyncSyntax(Host host) {
        this.host = host;
    }

    /** Register the whole sync vocabulary and its events. */
    public static void register(Host host) {
        // Public entry point; it always sends the rules to ZenleNixAPI.
        register(host, Registrar.ZENLENIX);
    }

    /**
     * Events go to ZenleNixAPI directly, whatever registrar is given, so only the statement and
     * expression rules can be redirected.
     */
    static void register(Host host, Registrar to) {
        for (String event : EVENTS) {
            // Each event is registered on its own, as a one-element array of words.
            ZenleNixAPI.registerEvent(ADDON, new String[] {event});
        }
        new SyncSyntax(host).registerAll(to);
    }

    private SyncService sync() {
        return host.sync();
    }

    /**
     * Rules reach the registrar in the order of these calls, group by group.
     */
    private void registerAll(Registrar to) {
        values(to);
        lists(to);
        scores(to);
        cooldowns(to);
        messages(to);
        network(to);
    }

    // ---------------------------------------------------------- shared values

    private void values(Registrar to) {
        // shared ... [is [not] loaded]: read it, now.
        expression(to, r -> r.peekWord("shared"), r -> {
            // Consumes "shared [list|set] NAME [of OWNER]"; the name and owner stay as expressions
            // until the line runs.
            RefNode ref = ref(r);
            // The "is" is consumed only when "loaded" or "not loaded" follows it; any other "is"
            // is left for the caller, and the expression ends at the reference.
            if (r.peekWord("is") && (r.peekWordAt(1, "loaded")
                    || r.peekWordAt(1, "not") && r.peekWordAt(2, "loaded"))) {
                boolean not = is(r);
                r.expectWord("loaded");
                // Comparing with the negation flag inverts the answer when "not" was written:
                // loaded true and not true gives false.
                return ctx -> sync().isLoaded(ref.eval(ctx)) != not;
            }
            return ctx -> sync().read(ref.eval(ctx));
        });

        // set shared ... to ... [for TIME]: a value may expire; a list or set is replaced.
        statement(to, r -> second(r, "set", "shared"), r -> {
            r.expectWord("set");
            RefNode ref = ref(r);
            r.expectWord("to");
            Node.Expression value = r.value();
            // A list or set is replaced as a whole, and no "for TIME" is read for it, so that
            // clause only applies to a plain value.
            if (ref.kind != Ref.Kind.VALUE) {
                return ctx -> sync().replace(ref.eval(ctx), value.eval(ctx));
            }
            // Without "for", the closure passes 0. millis never returns 0 because it rejects
            // anything below 1, so 0 stays distinct from any real expiry.
            Node.Expression time = r.matchWord("for") ? r.value() : null;
            return ctx -> sync().set(ref.eval(ctx), value.eval(ctx),
                    time == null ? 0 : millis(time.eval(ctx)));
        });

        // delete/clear shared ...
        statement(to, r -> second(r, "delete", "shared") || second(r, "clear", "shared"), r -> {
            // "delete" and "clear" are the same statement; when neither word is there, expectWord
            // reports the error.
            if (!r.matchWord("delete")) {
                r.expectWord("clear");
            }
            RefNode ref = ref(r);
            return ctx -> sync().delete(ref.eval(ctx));
        });

        // add EXPR to shared ...
        statement(to, r -> r.peekWord("add") && "shared".equals(r.wordAfterLast("to")), r -> {
            r.expectWord("add");
            Node.Expression value = r.value();
            r.expectWord("to");
            // A sign of +1 pushes onto a list or set, or adds to a value.
            return change(r, value, 1);
        });

        // subtract EXPR from shared value ..., remove ... from shared list ...
        statement(to, r -> (r.peekWord("subtract") || r.peekWord("remove"))
                && "shared".equals(r.wordAfterLast("from")), r -> {
            // For a plain value, "remove" also subtracts; for a list or set, "subtract" also
            // removes the element.
            if (!r.matchWord("subtract")) {
                r.expectWord("remove");
            }
            Node.Expression value = r.value();
            r.expectWord("from");
            // A sign of -1 makes change remove from a list or set, or negate the amount for a
            // value.
            return change(r, value, -1);
        });

        // fetch shared ... / fetch sync score ... / fetch sync leaderboard ...
        // [into VAR] and wait: bring it up to date and go on once it is. With
        // "into", the target gets the value (a score's number; nothing for a
        // leaderboard).
        statement(to, r -> second(r, "fetch", "shared")
            || r.peekWord("fetch") && r.peekWordAt(1, "sync"), r -> {
            r.expectWord("fetch");
            // The reference is built as a function, so the board, score or shared names are
            // evaluated each time the line runs, not when it is parsed.
            java.util.function.Function<ExecutionContext, Ref> ref;
            if (r.matchWord("sync")) {
                if (r.matchWord("leaderboard")) {
                    Node.Expression board = one(r);
                    ref = ctx -> new Ref(Ref.Kind.BOARD, name(board, ctx, "leaderboard"), null);
                } else if (r.peekWord("score")) {
                    ScoreNode score = score(r);
                    // The score reference has kind SCORE, and its owner is the member key that
                    // member() builds.
                    ref = score::eval;
                } else {
                    throw r.error("Expected 'score of ... in ...' or 'leaderboard ...' after 'fetch sync'");
                }
            } else {
                // ref(r) runs now, during parsing, because the receiver of a method reference is
                // evaluated at once; only eval is deferred to run time.
                ref = ref(r)::eval;
            }
            // "into" is optional here, unlike take and claim; "and wait" is always required.
            Node.Target into = r.matchWord("into") ? target(r) : null;
            andWait(r);
            return ctx -> {
                Ref wanted = ref.apply(ctx);
                // With no target the reply is dropped, and the script only resumes once the fetch
                // has answered.
                await(ctx, then -> sync().fresh(wanted, then), into, got -> {
                    // A Place reply yields its score and a leaderboard yields nothing, so only
                    // plain shared values pass the raw reply through.
                    if (got instanceof SyncService.Place) {
                        return ((SyncService.Place) got).score;
                    }
                    boolean list = wanted.kind == Ref.Kind.BOARD;
                    return list ? null : got;
                });
            };
        });
    }

    /** The add/subtract statements: a list or set takes or drops the value;
     *  a value changes by the amount at once or, with INTO, waits for Redis
     *  and hands the new value to the target. */
    private Node.Statement change(Reader r, Node.Expression value, int sign) {
        // Once the list/set branch is taken, no "into" is read, so waiting for a reply is only
        // possible for a value.
        RefNode ref = ref(r);
        if (ref.kind != Ref.Kind.VALUE) {
            return ctx -> {
                Ref list = ref.eval(ctx);
                Object v = value.eval(ctx);
                if (sign > 0) {
                    sync().push(list, v);
                } else {
                    sync().remove(list, v);
                }
            };
        }
        if (r.matchWord("into")) {
            Node.Target into = target(r);
            andWait(r);
            return ctx -> {
                Ref wanted = ref.eval(ctx);
                // The sign is applied after the number is checked: "subtract 5" sends -5.0.
                double amount = amount(value.eval(ctx)) * sign;
                await(ctx, then -> sync().addAnd(wanted, amount, then), into, v -> v);
            };
        }
        // Without "into", the change is sent and the script goes on without waiting for a reply.
        return ctx -> sync().add(ref.eval(ctx), amount(value.eval(ctx)) * sign);
    }

    // ------------------------------------------------------------ shared list

    private void lists(Registrar to) {
        // take first/last of shared list ... into VAR and wait: removes the
        // element from the list and hands it to the target.
        statement(to, r -> r.peekWord("take") && (r.peekWordAt(1, "first") || r.peekWordAt(1, "last"))
                && r.peekWordAt(2, "of") && r.peekWordAt(3, "shared"), r -> {
            r.expectWord("take");
            boolean first = r.matchWord("first");
            if (!first) {
                r.expectWord("last");
            }
            r.expectWord("of");
            RefNode ref = ref(r);
            // A shared set is rejected when the line is read, not when it runs, because only a
            // list has an order.
            if (ref.kind != Ref.Kind.LIST) {
                throw r.error("Only a shared list has a first and a last element");
            }
            Node.Target into = into(r);
            return ctx -> {
                Ref list = ref.eval(ctx);
                // first is true for "take first" and false for "take last"; the popped element
                // goes to the target unchanged.
                await(ctx, then -> sync().pop(list, first, then), into, v -> v);
            };
        });
    }

    // ---------------------------------------------------------------- scores

    private void scores(Registrar to) {
        // sync score of INPUT in LEADERBOARD / sync rank of INPUT in LEADERBOARD
        expression(to, r -> r.peekWord("sync")
                && (r.peekWordAt(1, "score") || r.peekWordAt(1, "rank")) && r.peekWordAt(2, "of"), r -> {
            r.expectWord("sync");
            // The word is only peeked here; score() consumes either "rank" or "score".
            boolean rank = r.peekWord("rank");
            ScoreNode score = score(r);
            return ctx -> {
                Object place = sync().read(score.eval(ctx));
                // Any reply that is not a Place, including null, makes both forms of the
                // expression give nothing.
                if (!(place instanceof SyncService.Place)) {
                    return null;
                }
                SyncService.Place p = (SyncService.Place) place;
                // A rank comes back as a Double and only when both rank and score are present:
                // rank 3 gives 3.0.
                return rank ? (p.rank == null || p.score == null ? null : Double.valueOf(p.rank.longValue())) : p.score;
            };
        });

        // sync top N [scores|entries] of LEADERBOARD
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "top"), r -> {
            r.expectWord("sync");
            r.expectWord("top");
            // The count is read as one operand, so "scores", "entries" and "of" after it are left
            // for the steps below.
            Node.Expression count = one(r);
            boolean scores = r.matchWord("scores");
            // "scores" and "entries" exclude each other; with neither word the list holds member
            // names.
            boolean entries = !scores && r.matchWord("entries");
            r.expectWord("of");
            Node.Expression board = one(r);
            return ctx -> {
                // The count is compared as a double: 2.5 keeps ranks 1 and 2 and stops at 3; 0 or
                // a negative count gives an empty list.
                double wanted = amount(count.eval(ctx));
                Object rows = sync().read(new Ref(Ref.Kind.BOARD, name(board, ctx, "leaderboard"), null));
                List<Object> out = new ArrayList<>();
                if (rows instanceof List) {
                    // The pre-increment numbers rows from 1, and the loop stops at the first row
                    // past the count.
                    int rank = 0;
                    for (Object each : (List<?>) rows) {
                        if (++rank > wanted) {
                            break;
                        }
                        // Every element of the board reply is treated as a Row; anything else
                        // would throw a ClassCastException here.
                        SyncService.Row row = (SyncService.Row) each;
                        if (entries) {
                            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
                            // The rank goes in as a double, the same number type this syntax gives
                            // elsewhere.
                            entry.put("rank", (double) rank);
                            entry.put("name", row.name);
                            entry.put("score", row.score);
                            out.add(entry);
                        } else {
                            out.add(scores ? Double.valueOf(row.score) : row.name);
                        }
                    }
                }
                // The result is always a list, and it is empty when the reply is not a List.
                return out;
            };
        });

        // set sync score of INPUT in LEADERBOARD to N
        statement(to, r -> second(r, "set", "sync") && r.peekWordAt(2, "score"), r -> {
            r.expectWord("set");
            r.expectWord("sync");
            ScoreNode score = score(r);
            r.expectWord("to");
            Node.Expression value = r.value();
            // add=false sets the score to the amount instead of adding it.
            return ctx -> score.change(ctx, amount(value.eval(ctx)), false);
        });

        // add N to sync score of INPUT in LEADERBOARD
        statement(to, r -> r.peekWord("add") && "sync".equals(r.wordAfterLast("to")), r -> {
            r.expectWord("add");
            Node.Expression value = r.value();
            r.expectWord("to");
            r.expectWord("sync");
            ScoreNode score = score(r);
            return ctx -> score.change(ctx, amount(value.eval(ctx)), true);
        });

        // subtract N from sync score of INPUT in LEADERBOARD
        statement(to, r -> (r.peekWord("subtract") || r.peekWord("remove"))
            && "sync".equals(r.wordAfterLast("from")), r -> {
            if (!r.matchWord("subtract")) {
                r.expectWord("remove");
            }
            Node.Expression value = r.value();
            r.expectWord("from");
            r.expectWord("sync");
            ScoreNode score = score(r);
            // The amount is negated and added, so subtracting 5 from a score of 12 leaves 7.
            return ctx -> score.change(ctx, -amount(value.eval(ctx)), true);
        });

        // delete/clear sync score of INPUT in LEADERBOARD
        // delete/clear sync leaderboard EXPR
        statement(to, r -> (second(r, "delete", "sync") || second(r, "clear", "sync"))
            && (r.peekWordAt(2, "score") || r.peekWordAt(2, "leaderboard")), r -> {
            if (!r.matchWord("delete")) {
                r.expectWord("clear");
            }
            r.expectWord("sync");
            if (r.matchWord("leaderboard")) {
                Node.Expression board = one(r);
                return ctx -> sync().delete(new Ref(Ref.Kind.BOARD, name(board, ctx, "leaderboard"), null));
            }
            ScoreNode score = score(r);
            return ctx -> {
                Ref ref = score.eval(ctx);
                // The score reference's name is the board and its owner the member key, so unscore
                // gets both from the one Ref.
                sync().unscore(ref.name, ref.owner);
            };
        });
    }

    // ------------------------------------------------ cooldowns, locks, dailies

    private void cooldowns(Registrar to) {
        // take sync cooldown EXPR of TIME [for INPUT] into VAR and wait,
        // take sync lock EXPR for TIME into VAR and wait
        statement(to, r -> second(r, "take", "sync"), r -> {
            r.expectWord("take");
            r.expectWord("sync");
            if (r.matchWord("lock")) {
                Node.Expression name = one(r);
                r.expectWord("for");
                Node.Expression time = r.value();
                // A lock always needs a target and "and wait".
                Node.Target into = into(r);
                return ctx -> {
                    String lock = name(name, ctx, "lock");
                    long millis = millis(time.eval(ctx));
                    await(ctx, then -> sync().lock(lock, millis, then), into,
                            v -> v == null ? null : ((SyncService.Granted) v).take(sync()));
                };
            }
            r.expectWord("cooldown");
            Node.Expression name = one(r);
            r.expectWord("of");
            Node.Expression time = r.value();
            Node.Expression who = r.matchWord("for") ? one(r) : null;
            Node.Target into = into(r);
            return ctx -> {
                Ref ref = new Ref(Ref.Kind.COOLDOWN, name(name, ctx, "cooldown"),
                        who == null ? null : owner(ctx, who.eval(ctx)));
                long millis = millis(time.eval(ctx));
                // then::accept adapts the callback. Only an exact Boolean.TRUE counts as taken, so
                // a null or false reply gives false.
                await(ctx, then -> sync().take(ref, millis, then::accept),
                        into, v -> Boolean.TRUE.equals(v));
            };
        });

        // release sync lock EXPR: nothing happens when EXPR is not set.
        statement(to, r -> second(r, "release", "sync"), r -> {
            r.expectWord("release");
            r.expectWord("sync");
            r.expectWord("lock");
            // Read as a full value, usually the variable that "take sync lock" filled.
            Node.Expression lock = r.value();
            return ctx -> {
                Object held = lock.eval(ctx);
                // A null value skips the unlock, so releasing a lock that was never granted does
                // nothing.
                if (held != null) {
                    sync().unlock(Values.text(held));
                }
            };
        });

        // start sync cooldown EXPR of TIME [for INPUT], end sync cooldown EXPR [for INPUT]
        statement(to, r -> second(r, "start", "sync") || second(r, "end", "sync"), r -> {
            // start needs "of TIME"; end has no time and deletes the cooldown.
            boolean start = r.matchWord("start");
            if (!start) {
                r.expectWord("end");
            }
            r.expectWord("sync");
            r.expectWord("cooldown");
            Node.Expression name = one(r);
            Node.Expression time = null;
            if (start) {
                r.expectWord("of");
                time = r.value();
            }
            // Copied to a final local so the lambda can capture it, since time may be reassigned
            // above.
            Node.Expression length = time;
            Node.Expression who = r.matchWord("for") ? one(r) : null;
            return ctx -> {
                Ref ref = new Ref(Ref.Kind.COOLDOWN, name(name, ctx, "cooldown"),
                        who == null ? null : owner(ctx, who.eval(ctx)));
                if (start) {
                    // length is only evaluated on the start branch, where it was parsed and is
                    // never null.
                    sync().start(ref, millis(length.eval(ctx)));
                } else {
                    sync().delete(ref);
                }
            };
        });

        // sync cooldown EXPR [for INPUT]: the time left, rounded up to whole seconds
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "cooldown"), r -> {
            r.expectWord("sync");
            r.expectWord("cooldown");
            Node.Expression name = one(r);
            Node.Expression who = r.matchWord("for") ? one(r) : null;
            return ctx -> {
                long left = sync().left(new Ref(Ref.Kind.COOLDOWN, name(name, ctx, "cooldown"),
                        who == null ? null : owner(ctx, who.eval(ctx))));
                // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000*1000 = 2000 ms,
                // 1000 stays 1000, 0 gives 0. A negative value gives nothing.
                return left < 0 ? null : new DurationValue((left + 999) / 1000 * 1000);
            };
        });

        // claim sync daily EXPR [for INPUT] into VAR and wait
        statement(to, r -> second(r, "claim", "sync"), r -> {
            r.expectWord("claim");
            r.expectWord("sync");
            r.expectWord("daily");
            Node.Expression name = one(r);
            Node.Expression who = r.matchWord("for") ? one(r) : null;
            Node.Target into = into(r);
            return ctx -> {
                Ref ref = daily(ctx, name, who);
                // A daily claim is taken like a cooldown, lasting sync().dayMillis(); the name
                // already comes from sync().today.
                await(ctx, then -> sync().take(ref, sync().dayMillis(), then::accept),
                        into, v -> Boolean.TRUE.equals(v));
            };
        });

        // sync daily EXPR [for INPUT] is [not] claimed
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "daily"), r -> {
            r.expectWord("sync");
            r.expectWord("daily");
            Node.Expression name = one(r);
            Node.Expression who = r.matchWord("for") ? one(r) : null;
            boolean not = is(r);
            r.expectWord("claimed");
            // Evaluated left to right as (read != null) != not: with a claim present, "is not
            // claimed" gives false.
            return ctx -> sync().read(daily(ctx, name, who)) != null != not;
        });
    }

    private Ref daily(ExecutionContext ctx, Node.Expression name, Node.Expression who) {
        // The key name is sync().today applied to the checked claim name; the owner is resolved as
        // for cooldowns.
        return new Ref(Ref.Kind.DAILY, sync().today(name(name, ctx, "daily claim")),
                who == null ? null : owner(ctx, who.eval(ctx)));
    }

    // -------------------------------------------------------------- messages

    private void messages(Registrar to) {
        // send sync message EXPR [with data EXPR] [for server EXPR] [including this server]
        statement(to, r -> second(r, "send", "sync") && r.peekWordAt(2, "message"), r -> {
            r.expectWord("send");
            r.expectWord("sync");
            r.expectWord("message");
            Node.Expression channel = one(r);
            Node.Expression data = null;
            Node.Expression server = null;
            boolean self = false;
            // The optional clauses may come in any order, each only once. In "with data x with
            // data y" the second "with" is not consumed, because data is set, and the loop stops
            // there.
            while (!r.atEnd()) {
                if (data == null && r.matchWord("with")) {
                    r.expectWord("data");
                    data = r.value();
                } else if (server == null && r.matchWord("for")) {
                    r.expectWord("server");
                    server = one(r);
                } else if (!self && r.matchWord("including")) {
                    r.expectWord("this");
                    r.expectWord("server");
                    self = true;
                } else {
                    break;
                }
            }
            // Final copies, because data, server and self are reassigned in the loop and cannot be
            // captured.
            Node.Expression what = data;
            Node.Expression target = server;
            boolean own = self;
            // A target server name is trimmed and must not be empty; null sends no server to
            // message().
            return ctx -> sync().message(name(channel, ctx, "message"),
                    what == null ? null : what.eval(ctx),
                    target == null ? null : serverName(target.eval(ctx)), own);
        });

        // sync broadcast EXPR
        statement(to, r -> second(r, "sync", "broadcast"), r -> {
            r.expectWord("sync");
            r.expectWord("broadcast");
            Node.Expression text = r.expression();
            return ctx -> sync().broadcast(Values.text(text.eval(ctx)));
        });

        // run sync command EXPR on server EXPR / on all servers
        statement(to, r -> second(r, "run", "sync") && r.peekWordAt(2, "command"), r -> {
            r.expectWord("run");
            r.expectWord("sync");
            r.expectWord("command");
            Node.Expression command = r.value();
            r.expectWord("on");
            Node.Expression server = null;
            // "on all servers" leaves the target null; "on server X" needs a non-empty name.
            if (r.matchWord("all")) {
                r.expectWord("servers");
            } else {
                r.expectWord("server");
                server = one(r);
            }
            Node.Expression target = server;
            return ctx -> sync().command(Values.text(command.eval(ctx)),
                    target == null ? null : serverName(target.eval(ctx)));
        });

        // sync is [not] connected, sync queue size
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "is")
            && (r.peekWordAt(2, "connected") || r.peekWordAt(2, "not") && r.peekWordAt(3, "connected")), r -> {
            r.expectWord("sync");
            boolean not = is(r);
            r.expectWord("connected");
            // Gives the service's connection state, inverted by "not".
            return ctx -> sync().isConnected() != not;
        });
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "queue") && r.peekWordAt(2, "size"), r -> {
            r.expectWord("sync");
            r.expectWord("queue");
            r.expectWord("size");
            // The queue length is returned as a Double.
            return ctx -> Double.valueOf(sync().queued());
        });
    }

    // --------------------------------------------------- network and presence

    /** Players and servers across the network, answered by the host. */
    private void network(Registrar to) {
        // sync players [on SERVER]
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "players"), r -> {
            r.expectWord("sync");
            r.expectWord("players");
            Node.Expression server = r.matchWord("on") ? one(r) : null;
            // Without "on", the host receives null as the server.
            return ctx -> host.network("players",
                    server == null ? null : Values.text(server.eval(ctx)));
        });

        // sync player count, sync player EXPR is [not] online, sync player EXPR is [not] offline
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "player"), r -> {
            r.expectWord("sync");
            r.expectWord("player");
            if (r.matchWord("count")) {
                // Assumes the host answers "players" with a List; the count is its size as a
                // Double.
                return ctx -> Double.valueOf(((List<?>) host.network("players", null)).size());
            }
            Node.Expression who = one(r);
            boolean not = is(r);
            // "offline" flips the flag, so "is not offline" ends as a check that the player is
            // online.
            if (r.matchWord("offline")) {
                not = !not;
            } else {
                r.expectWord("online");
            }
            boolean negated = not;
            // A player counts as online when the host knows a server for them.
            return ctx -> (host.network("server of", person(who.eval(ctx))) != null) != negated;
        });

        // sync servers
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "servers"), r -> {
            r.expectWord("sync");
            r.expectWord("servers");
            return ctx -> host.network("servers", null);
        });

        // sync server name, sync server of EXPR
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "server"), r -> {
            r.expectWord("sync");
            r.expectWord("server");
            if (r.matchWord("name")) {
                // Passes the host's reply to "name" straight through.
                return ctx -> host.network("name", null);
            }
            r.expectWord("of");
            Node.Expression who = one(r);
            return ctx -> host.network("server of", person(who.eval(ctx)));
        });

        // sync max players of SERVER
        expression(to, r -> r.peekWord("sync") && r.peekWordAt(1, "max") && r.peekWordAt(2, "players"), r -> {
            r.expectWord("sync");
            r.expectWord("max");
            r.expectWord("players");
            r.expectWord("of");
            Node.Expression server = one(r);
            // The server is passed as text, without the trimming and empty check that serverName
            // applies.
            return ctx -> host.network("max", Values.text(server.eval(ctx)));
        });
    }

    // ----------------------------------------------------------------- shapes

    /** A reference whose name and owner are expressions, evaluated when the
     *  line runs. */
    private final class RefNode {
        /**
         * VALUE, LIST or SET, as chosen by the word after "shared".
         */
        final Ref.Kind kind;
        final Node.Expression name;
        final Node.Expression owner;

        RefNode(Ref.Kind kind, Node.Expression name, Node.Expression owner) {
            this.kind = kind;
            this.name = name;
            this.owner = owner;
        }

        Ref eval(ExecutionContext ctx) {
            // The word passed to Ref.name is "shared value" for a plain value and the kind's own
            // words otherwise.
            return new Ref(kind, name(name, ctx, kind == Ref.Kind.VALUE ? "shared value" : kind.words),
                    owner == null ? null : owner(ctx, owner.eval(ctx)));
        }
    }

    /** {@code shared [list|set] N [of C]} at the cursor. */
    private RefNode ref(Reader r) {
        r.expectWord("shared");
        // "list" and "set" right after "shared" are taken as the kind, never as the start of the
        // name.
        Ref.Kind kind = r.matchWord("list") ? Ref.Kind.LIST : r.matchWord("set") ? Ref.Kind.SET : Ref.Kind.VALUE;
        Node.Expression name = one(r);
        // The owner expression is optional; without "of", the reference has no owner.
        return new RefNode(kind, name, r.matchWord("of") ? one(r) : null);
    }

    /** A member's score on a leaderboard. */
    private final class ScoreNode {
        final Node.Expression who;
        final Node.Expression board;

        ScoreNode(Node.Expression who, Node.Expression board) {
            this.who = who;
            this.board = board;
        }

        Ref eval(ExecutionContext ctx) {
            // The owner is the member key (element 0 of member), such as "p:" plus a UUID, not a
            // plain UUID.
            return new Ref(Ref.Kind.SCORE, name(board, ctx, "leaderboard"), member(ctx, who.eval(ctx))[0]);
        }

        /** Sets the member's score, or adds to it when add is true. */
        void change(ExecutionContext ctx, double amount, boolean add) {
            String[] member = member(ctx, who.eval(ctx));
            // Passes both the member key and the shown name, which is empty unless the member is a
            // player entity.
            sync().score(name(board, ctx, "leaderboard"), member[0], member[1], amount, add);
        }
    }

    /** {@code score of IN in BOARD} / {@code rank of IN in BOARD} at the
     *  cursor. */
    private ScoreNode score(Reader r) {
        // Accepts "rank" or "score"; which was written is decided by the caller, which peeks
        // before calling.
        if (!r.matchWord("rank")) {
            r.expectWord("score");
        }
        r.expectWord("of");
        Node.Expression who = one(r);
        r.expectWord("in");
        return new ScoreNode(who, one(r));
    }

    /** {@code into VAR and wait} at the cursor. */
    private static Node.Target into(Reader r) {
        r.expectWord("into");
        Node.Target into = target(r);
        andWait(r);
        return into;
    }

    /** {@code and wait} at the cursor. */
    private static void andWait(Reader r) {
        // A missing "and" gets its own message explaining the wait; a missing "wait" after it uses
        // expectWord's error.
        if (!r.matchWord("and")) {
            throw r.error("Expected 'and wait': this line asks Redis and goes on when it has answered");
        }
        r.expectWord("wait");
    }

    /** {@code is [not]} at the cursor; true when negated. */
    private static boolean is(Reader r) {
        // Returns true only when "not" follows "is".
        r.expectWord("is");
        return r.matchWord("not");
    }

    // --------------------------------------------------------------- support

    private static String name(Node.Expression name, ExecutionContext ctx, String what) {
        // Evaluates the expression to text and passes it to Ref.name, together with a word for
        // what the text names.
        return Ref.name(Values.text(name.eval(ctx)), what);
    }

    /** A server's name, trimmed; an empty one is an error. */
    private static String serverName(Object server) {
        String name = Values.text(server).trim();
        // Trimming comes first, so a name of only spaces is also an error.
        if (name.isEmpty()) {
            throw new ScriptException("The name of the server is empty");
        }
        return name;
    }

    private static double amount(Object value) {
        // Any value that Values.numberOrNull cannot make a number fails the line with a
        // description of the value.
        Double number = Values.numberOrNull(value);
        if (number == null) {
            throw new ScriptException("Expected a number but got " + Values.describe(value));
        }
        return number;
    }

    private static long millis(Object value) {
        // Only a DurationValue is accepted; a plain number such as 30 is rejected.
        if (!(value instanceof DurationValue)) {
            throw new ScriptException("Expected a length of time, such as 30 seconds or 5 minutes, but got "
                    + Values.describe(value));
        }
        long millis = ((DurationValue) value).millis;
        // Accepts 1 ms up to LONGEST, which is 315,360,000,000 ms (365-day years, no leap days);
        // zero and negative lengths are rejected.
        if (millis < 1 || millis > LONGEST) {
            throw new ScriptException("A length of time here is more than nothing and at most ten years, not " + value);
        }
        return millis;
    }

    /** The UUID of the player something is kept for; fails when no player
     *  can be found. */
    private String owner(ExecutionContext ctx, Object who) {
        // Unlike uuid, a missing player is an error here, and the message tells a null input apart
        // from an unknown name.
        String uuid = uuid(ctx, who);
        if (uuid == null) {
            throw new ScriptException(who == null
                    ? "There is no player here to keep this for"
                    : "No player called '" + Values.text(who) + "' is known here");
        }
        return uuid;
    }

    /** The UUID for a player, a UUID's text or a name; null when the text is
     *  empty or the host knows no such name. */
    private String uuid(ExecutionContext ctx, Object who) {
        // A player needs no asking; a name does.
        if (who instanceof EntityValue && ((EntityValue) who).isPlayer()) {
            // A player entity gives its own id, with no host lookup.
            return ((EntityValue) who).id.toString();
        }
        String text = Values.text(who).trim();
        if (text.isEmpty()) {
            return null;
        }
        // Only text of exactly 36 characters is tried as a UUID; it comes back in UUID's canonical
        // form.
        if (text.length() == 36) {
            try {
                return UUID.fromString(text).toString();
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Text that is not a UUID, or fails to parse, is looked up as a name by the host.
        return host.uuid(ctx, text);
    }

    /** An entity's UUID, or the trimmed text of anything else. */
    private static String person(Object who) {
        // Any entity gives its id, player or not; other values are trimmed text, with no check
        // that it is non-empty.
        return who instanceof EntityValue ? ((EntityValue) who).id.toString() : Values.text(who).trim();
    }

    /** A leaderboard member's key and shown name: "p:" and a UUID for a
     *  player, a UUID's text or an online player's name, otherwise "n:" and
     *  the name. */
    private String[] member(ExecutionContext ctx, Object who) {
        if (who instanceof EntityValue && ((EntityValue) who).isPlayer()) {
            // A player entity is keyed "p:" plus its id, and its toString is kept as the shown
            // name.
            return new String[] {"p:" + ((EntityValue) who).id, who.toString()};
        }
        String text = Values.text(who).trim();
        if (text.length() == 36) {
            try {
                // A UUID string is keyed as a player with no shown name.
                return new String[] {"p:" + UUID.fromString(text), ""};
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The name passes Ref.name before the online lookup, so even a name that resolves to a
        // player is checked first.
        String name = Ref.name(text, "member of the leaderboard");
        String online = host.onlineUuid(text);
        // An online name resolves to a "p:" key, so the same player shares one entry whether given
        // by name or entity; offline or unknown names stay "n:" keys.
        return online != null ? new String[] {"p:" + online, ""} : new String[] {"n:" + name, ""};
    }

    /** Suspend the script until the reply is in, then resume its frames,
     *  first handing the reply to the target if there is one. */
    private void await(ExecutionContext ctx, java.util.function.Consumer<java.util.function.Consumer<Object>> start,
            Node.Target into, java.util.function.Function<Object, Object> value) {
        // The frames are copied while the line runs, so the resume continues from this point
        // however ctx.frames changes meanwhile.
        Deque<ExecutionContext.Frame> frames = new ArrayDeque<>(ctx.frames);
        // The thread is checked when the line starts, not when the reply comes, and decides where
        // the continuation runs.
        boolean main = host.isMainThread();
        // Both flags are set before start is called. If start throws, suspended is cleared and the
        // error propagates; asyncStarted stays set.
        ctx.suspended = true;
        ctx.asyncStarted = true;
        try {
            start.accept(got -> {
                Runnable on = () -> {
                    if (into != null) {
                        // The target assignment is pushed on top of the copied frames, and value
                        // maps the raw reply before it is stored.
                        frames.push(resumed -> into.set(resumed, value.apply(got)));
                    }
                    Node.resume(ctx, frames);
                };
                if (main) {
                    host.resume(on);
                } else {
                    // Off the main thread the continuation is scheduled through the context's host
                    // with runLater(1, ...) instead of Host.resume.
                    ctx.host.runLater(1, on);
                }
            });
        } catch (RuntimeException e) {
            ctx.suspended = false;
            throw e;
        }
    }

    private static boolean second(Reader r, String first, String second) {
        // Peeks the first two words without consuming any.
        return r.peekWord(first) && r.peekWordAt(1, second);
    }

    // The reader's parser is not part of the API; its unary and target
    // parsers are reached by reflection, and when they cannot be found a line
    // that needs them fails with a message.
    private static final java.lang.reflect.Field PARSER = parser();
    /**
     * PARSER is declared above these fields, so it is already set when method() runs during static
     * initialisation; declaring them in the other order would make both methods null.
     */
    private static final java.lang.reflect.Method UNARY = method("parseUnary");
    private static final java.lang.reflect.Method TARGET = method("parseTarget");

    /**
     * Reads a single operand through the parser's unary level, where r.value() reads a whole
     * value.
     */
    private static Node.Expression one(Reader r) {
        return (Node.Expression) parse(UNARY, r);
    }

    private static Node.Target target(Reader r) {
        return (Node.Target) parse(TARGET, r);
    }

    /**
     * Both helpers funnel here, so a missing method or a reader of another type ends in the same
     * readable error.
     */
    private static Object parse(java.lang.reflect.Method method, Reader r) {
        if (method == null) {
            throw r.error("This ZenleNix is too new for this HyperSync; look for a newer HyperSync");
        }
        try {
            // PARSER is never null here, since method() returns null whenever PARSER is null and
            // that case is handled above.
            return method.invoke(PARSER.get(r));
        } catch (java.lang.reflect.InvocationTargetException e) {
            // A runtime error from the parser, such as a script error, is rethrown as it is, so
            // its own message reaches the user.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw r.error("This could not be read: " + e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw r.error("This ZenleNix is too new for this HyperSync; look for a newer HyperSync");
        }
    }

    /**
     * Any failure to find or open the field gives null, which turns every one() and target() call
     * into a readable error.
     */
    private static java.lang.reflect.Field parser() {
        try {
            Class<?> reader = Class.forName("dev.zenlenix.lang.LineReader");
            java.lang.reflect.Field parser = reader.getDeclaredField("parser");
            parser.setAccessible(true);
            return parser;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Looks up a no-argument method on the parser field's declared type and opens it; any failure
     * gives null.
     */
    private static java.lang.reflect.Method method(String name) {
        if (PARSER == null) {
            return null;
        }
        try {
            java.lang.reflect.Method method = PARSER.getType().getDeclaredMethod(name);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Adapts the predicate and parse lambdas to StatementRule and hands the rule to the registrar.
     */
    private void statement(Registrar to, java.util.function.Predicate<Reader> matches,
            java.util.function.Function<Reader, Node.Statement> parse) {
        to.statement(new ZenleNixAPI.StatementRule() {
            public boolean matches(Reader r) {
                return matches.test(r);
            }

            public Node.Statement parse(Reader r) {
                return parse.apply(r);
            }
        });
    }

    /**
     * The same adapter for ExpressionRule.
     */
    private void expression(Registrar to, java.util.function.Predicate<Reader> matches,
            java.util.function.Function<Reader, Node.Expression> parse) {
        to.expression(new ZenleNixAPI.ExpressionRule() {
            public boolean matches(Reader r) {
                return matches.test(r);
            }

            public Node.Expression parse(Reader r) {
                return parse.apply(r);
            }
        });
    }
}
