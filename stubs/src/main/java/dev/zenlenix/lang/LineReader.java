/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): the
 * Reader over one statement's words, sharing its cursor with its parser.
 */
package dev.zenlenix.lang;

import dev.zenlenix.api.Reader;

import java.util.List;
import java.util.Locale;

/** Reads one statement. */
public final class LineReader implements Reader {
    private final Parser parser;

    LineReader(List<Parser.Token> tokens) {
        this.parser = new Parser(tokens);
        parser.reader = this;
    }

    public boolean peekWord(String word) {
        return parser.isWord(0, word);
    }

    public boolean peekWordAt(int ahead, String word) {
        return parser.isWord(ahead, word);
    }

    public boolean matchWord(String word) {
        if (!peekWord(word)) {
            return false;
        }
        parser.at++;
        return true;
    }

    public void expectWord(String word) {
        if (!matchWord(word)) {
            throw error("Expected '" + word + "'");
        }
    }

    public String wordAfterLast(String word) {
        for (int i = parser.tokens.size() - 2; i >= parser.at; i--) {
            Parser.Token t = parser.tokens.get(i);
            Parser.Token next = parser.tokens.get(i + 1);
            if (t.kind == Parser.Kind.WORD && t.text.equalsIgnoreCase(word)) {
                return next.kind == Parser.Kind.WORD ? next.text.toLowerCase(Locale.ROOT) : null;
            }
        }
        return null;
    }

    public boolean atEnd() {
        return parser.at >= parser.tokens.size();
    }

    public ScriptException error(String message) {
        Parser.Token t = parser.token(0);
        return new ScriptException(message + (t == null ? " at the end of the line"
                : " at '" + t.text + "' (word " + (parser.at + 1) + ")"));
    }

    public Node.Expression value() {
        return parser.value();
    }

    public Node.Expression expression() {
        return parser.value();
    }

    /** Runs a line of statements split by ';' in order, as one script; an error is shown and ends it. */
    public static void run(String line, dev.zenlenix.runtime.ExecutionContext ctx) {
        List<Node.Statement> statements = new java.util.ArrayList<>();
        try {
            for (List<Parser.Token> tokens : Parser.split(line)) {
                if (!tokens.isEmpty()) {
                    statements.add(new LineReader(tokens).parser.statement());
                }
            }
        } catch (ScriptException e) {
            ctx.host.print("Error: " + e.getMessage());
            return;
        }
        for (int i = statements.size() - 1; i >= 0; i--) {
            ctx.frames.push(statements.get(i)::execute);
        }
        Node.run(ctx);
    }
}
