/*
 * Stand-in for ZenleNix, the scripting plug-in that loads this addon (no registry serves it): what a
 * syntax rule reads one statement through.
 */
package dev.zenlenix.api;

import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;

/** The words of one statement, read from a cursor. Words match whatever their case. */
public interface Reader {
    /** Whether the word at the cursor is this one. */
    boolean peekWord(String word);

    /** Whether the word that many places past the cursor is this one. */
    boolean peekWordAt(int ahead, String word);

    /** Takes the word at the cursor if it is this one. */
    boolean matchWord(String word);

    /** Takes the word at the cursor, or fails when it is another. */
    void expectWord(String word);

    /** The word after the last time this word stands from the cursor on, in lower case, or null. */
    String wordAfterLast(String word);

    boolean atEnd();

    /** An error that says what was expected and where. */
    ScriptException error(String message);

    /** One value at the cursor. */
    Node.Expression value();

    /** One expression at the cursor. */
    Node.Expression expression();
}
