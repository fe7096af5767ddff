/*
 * Names one shared thing by kind, normalized name and optional owner, and derives the key it is
 * stored under and the index it is listed in from a caller-given prefix. Each Kind has a
 * one-letter code used in keys, and a score shares its leaderboard's key and index. equals() and
 * hashCode() cover all three fields, so a Ref can serve as a map key.
 */
package dev.zenlenix.sync;

import dev.zenlenix.lang.ScriptException;

import java.util.Locale;

/** One kind of shared thing, its name and, for a player's own thing, its owner. */
public final class Ref {
  /** The most letters one name of a thing may have. */
  static final int MAX_NAME = 200;

  /** The things a script can share. */
  public enum Kind {
    VALUE("v", "shared"),
    LIST("l", "shared list"),
    SET("s", "shared set"),
    BOARD("b", "sync leaderboard"),
    /** A score in a leaderboard; stored under the leaderboard's key. */
    SCORE("r", "sync score in"),
    COOLDOWN("c", "sync cooldown"),
    /** Its name may carry a date after an '@'. */
    DAILY("d", "sync daily"),
    LOCK("k", "sync lock");

    /**
     * The letter used in keys; of() maps it back, giving null for an unknown letter.
     */
    final String code;
    /** Its name as it appears in an error message. */
    public final String words;

    Kind(String code, String words) {
      this.code = code;
      this.words = words;
    }

    static Kind of(String code) {
      for (Kind kind : values()) if (kind.code.equals(code)) return kind;
      return null;
    }
  }

  public final Kind kind;
  public final String name;
  /** The player a thing of their own belongs to, or nothing. */
  public final String owner;

  public Ref(Kind kind, String name, String owner) {
    this.kind = kind;
    this.name = name;
    this.owner = owner;
  }

  /**
   * Checks the name of something being stored and returns it trimmed and in
   * lower case. It must not be empty, longer than {@link #MAX_NAME} letters,
   * or hold a control character.
   */
  public static String name(String text, String what) {
    // Null counts as empty and so fails the next check.
    String name = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    if (name.isEmpty()) throw new ScriptException("The name of the " + what + " is empty");
    if (name.length() > MAX_NAME)
      throw new ScriptException("The name of the " + what + " is longer than " + MAX_NAME + " letters");
    // Only characters below the space are rejected.
    for (int i = 0; i < name.length(); i++)
      if (name.charAt(i) < ' ')
        throw new ScriptException("The name of the " + what + " has a line break or another control character in it");
    return name;
  }

  /** The key this thing is stored under. */
  String key(String prefix) {
    // With prefix "hs:", VALUE "coins" gives "hs:v:coins", with owner "abc" "hs:pv:abc:coins", and
    // SCORE "top" gives "hs:b:top" whatever the owner.
    if (kind == Kind.SCORE) return prefix + Kind.BOARD.code + ":" + name;
    return owner == null ? prefix + kind.code + ":" + name : prefix + "p" + kind.code + ":" + owner + ":" + name;
  }

  /** The index in which things of this kind are listed. */
  String index(String prefix) {
    if (kind == Kind.SCORE) return prefix + "idx:" + Kind.BOARD.code;
    // Owned things are listed under "pidx:", others under "idx:", each followed by the kind's
    // letter.
    return prefix + (owner == null ? "idx:" : "pidx:") + kind.code;
  }

  /** The name the index knows, without the date of a daily thing. */
  String indexName() {
    // Cut at the last '@', so daily "login@a@b" gives "login@a"; other kinds keep '@' as part of
    // the name.
    int at = kind == Kind.DAILY ? name.lastIndexOf('@') : -1;
    return at < 0 ? name : name.substring(0, at);
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Ref)) return false;
    Ref r = (Ref) other;
    // Owners are compared so that two null owners are equal.
    return kind == r.kind && name.equals(r.name)
        && (owner == null ? r.owner == null : owner.equals(r.owner));
  }

  @Override
  public int hashCode() {
    return (kind.hashCode() * 31 + name.hashCode()) * 31 + (owner == null ? 0 : owner.hashCode());
  }

  @Override
  public String toString() {
    // Daily names show without their date; VALUE "coins" owned by "abc" shows as shared "coins" of
    // abc.
    return kind.words + " \"" + indexName() + "\""
        + (owner != null && kind != Kind.SCORE ? " of " + owner : "");
  }
}
