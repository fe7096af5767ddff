/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): the
 * parser behind a LineReader. It splits a line into words, texts, numbers, {variables} and
 * brackets, and reads operands, targets and statements from one cursor that the reader shares.
 */
package dev.zenlenix.lang;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.DurationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Parser {
    enum Kind { WORD, TEXT, NUMBER, VARIABLE, MARK }

    static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    final List<Token> tokens;
    int at;
    LineReader reader;

    Parser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /** The statements of a line, split at each ';' outside a text, as their tokens. */
    static List<List<Token>> split(String line) {
        List<List<Token>> out = new ArrayList<>();
        List<Token> now = new ArrayList<>();
        out.add(now);
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == ';') {
                now = new ArrayList<>();
                out.add(now);
                i++;
            } else if (c == '"') {
                StringBuilder text = new StringBuilder();
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\' && i + 1 < line.length()) {
                        i++;
                    }
                    text.append(line.charAt(i));
                }
                if (i >= line.length()) {
                    throw new ScriptException("A text is not closed with \"");
                }
                now.add(new Token(Kind.TEXT, text.toString()));
                i++;
            } else if (c == '{') {
                int end = line.indexOf('}', i);
                if (end < 0) {
                    throw new ScriptException("A variable is not closed with }");
                }
                now.add(new Token(Kind.VARIABLE, line.substring(i + 1, end).trim().toLowerCase(Locale.ROOT)));
                i = end + 1;
            } else if (c == '[' || c == ']' || c == ',') {
                now.add(new Token(Kind.MARK, String.valueOf(c)));
                i++;
            } else {
                int start = i;
                while (i < line.length() && !Character.isWhitespace(line.charAt(i)) && "\";{}[],".indexOf(line.charAt(i)) < 0) {
                    i++;
                }
                String word = line.substring(start, i);
                now.add(new Token(word.matches("-?\\d+(\\.\\d+)?") ? Kind.NUMBER : Kind.WORD, word));
            }
        }
        return out;
    }

    Token token(int ahead) {
        return at + ahead < tokens.size() ? tokens.get(at + ahead) : null;
    }

    boolean isWord(int ahead, String word) {
        Token t = token(ahead);
        return t != null && t.kind == Kind.WORD && t.text.equalsIgnoreCase(word);
    }

    /** One operand: an addon's expression, a text, a number, true or false, a variable, the player or a list. */
    Node.Expression parseUnary() {
        Token t = token(0);
        if (t == null) {
            throw reader.error("Expected a value");
        }
        for (ZenleNixAPI.ExpressionRule rule : ZenleNixAPI.expressions()) {
            if (rule.matches(reader)) {
                return rule.parse(reader);
            }
        }
        at++;
        switch (t.kind) {
            case TEXT:
                return ctx -> t.text;
            case NUMBER: {
                Double number = Double.valueOf(t.text);
                return ctx -> number;
            }
            case VARIABLE:
                return ctx -> ctx.variables.get(t.text);
            case MARK:
                if (t.text.equals("[")) {
                    return list();
                }
                break;
            default:
                String word = t.text.toLowerCase(Locale.ROOT);
                if (word.equals("true") || word.equals("false")) {
                    Boolean yes = word.equals("true");
                    return ctx -> yes;
                }
                if (word.equals("player")) {
                    return ctx -> {
                        if (ctx.player == null) {
                            throw new ScriptException("There is no player in this script");
                        }
                        return ctx.player;
                    };
                }
        }
        at--;
        throw reader.error("Expected a value");
    }

    private Node.Expression list() {
        List<Node.Expression> parts = new ArrayList<>();
        while (!(token(0) != null && token(0).kind == Kind.MARK && token(0).text.equals("]"))) {
            if (!parts.isEmpty()) {
                expectMark(",");
            }
            parts.add(value());
        }
        at++;
        return ctx -> {
            List<Object> out = new ArrayList<>();
            for (Node.Expression part : parts) {
                out.add(part.eval(ctx));
            }
            return out;
        };
    }

    private void expectMark(String mark) {
        Token t = token(0);
        if (t == null || t.kind != Kind.MARK || !t.text.equals(mark)) {
            throw reader.error("Expected '" + mark + "'");
        }
        at++;
    }

    /** An operand, where a number followed by seconds, minutes, hours or days is a length of time. */
    Node.Expression value() {
        Token t = token(0);
        Token unit = token(1);
        if (t != null && t.kind == Kind.NUMBER && unit != null && unit.kind == Kind.WORD) {
            long size;
            switch (unit.text.toLowerCase(Locale.ROOT).replaceAll("s$", "")) {
                case "second": size = 1_000; break;
                case "minute": size = 60_000; break;
                case "hour": size = 3_600_000; break;
                case "day": size = 86_400_000; break;
                default: size = 0;
            }
            if (size > 0) {
                at += 2;
                DurationValue time = new DurationValue(Math.round(Double.parseDouble(t.text) * size));
                return ctx -> time;
            }
        }
        return parseUnary();
    }

    /** A variable to put a value in. */
    Node.Target parseTarget() {
        Token t = token(0);
        if (t == null || t.kind != Kind.VARIABLE) {
            throw reader.error("Expected a variable such as {x}");
        }
        at++;
        return (ctx, value) -> {
            if (value == null) {
                ctx.variables.remove(t.text);
            } else {
                ctx.variables.put(t.text, value);
            }
        };
    }

    /** One whole statement: set {x} to ..., print ..., an addon's statement, or an expression whose value is shown. */
    Node.Statement statement() {
        Node.Statement out = null;
        if (isWord(0, "set") && token(1) != null && token(1).kind == Kind.VARIABLE) {
            at++;
            Node.Target target = parseTarget();
            reader.expectWord("to");
            Node.Expression value = value();
            out = ctx -> target.set(ctx, value.eval(ctx));
        } else if (isWord(0, "print")) {
            at++;
            Node.Expression value = value();
            out = ctx -> ctx.host.print(show(value.eval(ctx)));
        } else {
            for (ZenleNixAPI.StatementRule rule : ZenleNixAPI.statements()) {
                if (rule.matches(reader)) {
                    out = rule.parse(reader);
                    break;
                }
            }
        }
        if (out == null) {
            Node.Expression value = value();
            out = ctx -> ctx.host.print(show(value.eval(ctx)));
        }
        if (at < tokens.size()) {
            throw reader.error("Expected the end of the statement");
        }
        return out;
    }

    private static String show(Object value) {
        return value == null ? "<none>" : Values.text(value);
    }
}
