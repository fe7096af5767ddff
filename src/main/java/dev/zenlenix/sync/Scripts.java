/*
 * Holds the Lua scripts sent to Redis as Java strings, and Redis runs each script atomically. Most
 * writes start with the NEWER fragment. A call carries a guard stamp and acts only when that stamp
 * is higher than the one kept at its guard key, so repeating a call with the same stamp changes
 * nothing and only returns a result. Fragments are joined by plain string concatenation, so NOTE
 * and MEMBER must come before code that calls them, and NEWER must come before any use of fresh. A
 * fresh write changes its key, records its name in an index when it has one, and publishes a
 * notice on a channel.
 */
package dev.zenlenix.sync;

/** The Lua scripts HyperSync runs on Redis. */
final class Scripts {
    /**
     * Never instantiated; only the static script texts are used.
     */
    private Scripts() {}

    // Sets "fresh" when the guard stamp in ARGV[1] is higher than the one kept at KEYS[1],
    // and then keeps the new stamp for a day.
    private static final String NEWER =
        "local fresh = tonumber(ARGV[1]) > tonumber(redis.call('GET', KEYS[1]) or '0')\n" +
        "if fresh then redis.call('SET', KEYS[1], ARGV[1], 'PX', 86400000) end\n";

    // Records a name in an index: a plain set when the stamp is empty, otherwise a sorted set
    // scored by the stamp that keeps only the newest 1000 names.
    private static final String NOTE =
        "local function note(key, name, stamp)\n" +
        "  if stamp == '' then redis.call('SADD', key, name) else\n" +
        "    redis.call('ZADD', key, stamp, name)\n" +
        "    redis.call('ZREMRANGEBYRANK', key, 0, -1001)\n" +
        "  end\n" +
        "end\n";

    // Maps a member given as "n:<name>" to "p:<uuid>" when the name has a known uuid,
    // otherwise to "t:<name>"; any other member is used as it is.
    private static final String MEMBER =
        "local function member(who, uuids)\n" +
        "  if string.sub(who, 1, 2) ~= 'n:' then return who end\n" +
        "  local uuid = redis.call('HGET', uuids, string.sub(who, 3))\n" +
        "  if uuid then return 'p:' .. uuid end\n" +
        "  return 't:' .. string.sub(who, 3)\n" +
        "end\n";

    /** Keys: guard, the value key, the index. ARGV: guard, value, ttl ms (0 = none), the name kept in the index, channel, notice, index stamp ('' = plain set). */
    static final String SET = NOTE + NEWER +
        "if fresh then\n" +
        "  if ARGV[3] ~= '0' then redis.call('SET', KEYS[2], ARGV[2], 'PX', ARGV[3]) else redis.call('SET', KEYS[2], ARGV[2]) end\n" +
        "  note(KEYS[3], ARGV[4], ARGV[7])\n" +
        "  redis.call('PUBLISH', ARGV[5], ARGV[6])\n" +
        "end\n" +
        "return 1";

    /** Keys: guard, the value key, the index. ARGV: guard, name, channel, notice, index stamp (the name leaves a plain index only when this is empty). */
    static final String DELETE = NEWER +
        "if fresh then\n" +
        "  redis.call('DEL', KEYS[2])\n" +
        "  if ARGV[5] == '' then redis.call('SREM', KEYS[3], ARGV[2]) end\n" +
        "  redis.call('PUBLISH', ARGV[3], ARGV[4])\n" +
        "end\n" +
        "return 1";

    /** Keys: guard, the key, the index. ARGV: guard, delta, name, channel, notice, index stamp ('' = plain set). Returns the new value, or the current one when the write is not fresh. */
    static final String ADD = NOTE + NEWER +
        // A number stored as a quoted string is unquoted first, keeping its expiry.
        "local now = redis.call('GET', KEYS[2])\n" +
        "if not fresh then return now end\n" +
        "local plain = now and string.match(now, '^\"(%-?%d+%.?%d*)\"$')\n" +
        "if plain then\n" +
        "  local left = redis.call('PTTL', KEYS[2])\n" +
        "  if left > 0 then redis.call('SET', KEYS[2], plain, 'PX', left) else redis.call('SET', KEYS[2], plain) end\n" +
        "end\n" +
        "local out = redis.call('INCRBYFLOAT', KEYS[2], ARGV[2])\n" +
        "note(KEYS[3], ARGV[3], ARGV[6])\n" +
        "redis.call('PUBLISH', ARGV[4], ARGV[5])\n" +
        "return out";

    /** Keys: guard, the value key, the index. ARGV: guard, entry limit, name, channel, notice, index stamp ('' = plain set), then entries. */
    static final String PUSH = NOTE + NEWER +
        "if fresh then\n" +
        "  if redis.call('LLEN', KEYS[2]) + #ARGV - 6 > tonumber(ARGV[2]) then return redis.error_reply('FULL') end\n" +
        "  for i = 7, #ARGV do redis.call('RPUSH', KEYS[2], ARGV[i]) end\n" +
        "  note(KEYS[3], ARGV[3], ARGV[6])\n" +
        "  redis.call('PUBLISH', ARGV[4], ARGV[5])\n" +
        "end\n" +
        "return 1";

    /** Keys: guard, the value key, the index. ARGV: guard, (not read), name, channel, notice, index stamp ('' = plain set), then the entry. */
    static final String UNSHIFT = NOTE + NEWER +
        "if fresh then\n" +
        "  redis.call('LPUSH', KEYS[2], ARGV[7])\n" +
        "  note(KEYS[3], ARGV[3], ARGV[6])\n" +
        "  redis.call('PUBLISH', ARGV[4], ARGV[5])\n" +
        "end\n" +
        "return 1";

    /** Keys: guard, the value key, the index. ARGV: guard, member limit, name, channel, notice, index stamp ('' = plain set), then members. Fails with FULL when the new members would pass the limit. */
    static final String SADD = NOTE + NEWER +
        "if fresh then\n" +
        "  if redis.call('SCARD', KEYS[2]) + #ARGV - 6 > tonumber(ARGV[2]) then\n" +
        "    local more = 0\n" +
        "    for i = 7, #ARGV do if redis.call('SISMEMBER', KEYS[2], ARGV[i]) == 0 then more = more + 1 end end\n" +
        "    if redis.call('SCARD', KEYS[2]) + more > tonumber(ARGV[2]) then return redis.error_reply('FULL') end\n" +
        "  end\n" +
        "  for i = 7, #ARGV do redis.call('SADD', KEYS[2], ARGV[i]) end\n" +
        "  note(KEYS[3], ARGV[3], ARGV[6])\n" +
        "  redis.call('PUBLISH', ARGV[4], ARGV[5])\n" +
        "end\n" +
        "return 1";

    /**
     * Replaces a list with the entries from ARGV[7] on, in their order. Each entry is appended
     * with RPUSH, so ARGV[7..9] = a, b, c leaves the list as [a, b, c].
     */
    static final String REPLACE_LIST = replace("RPUSH");

    /**
     * Replaces a set with the members from ARGV[7] on. Repeated members collapse into one, so a,
     * a, b leaves two members.
     */
    static final String REPLACE_SET = replace("SADD");

    /**
     * Builds both replace scripts by splicing the push command into the script text, so only a
     * Redis command name fits here. DEL runs first so the new value holds exactly the given
     * entries and nothing of the old one. With no entries past ARGV[6], the key is left deleted,
     * as Redis keeps no empty list or set. Unlike PUSH and SADD, no limit is checked, and ARGV[2]
     * is passed but not read.
     */
    private static String replace(String push) {
        // KEYS: guard, value key, index. ARGV: guard, (not read), name, channel, notice, index stamp ('' = plain set), then entries.
        return NOTE + NEWER +
            "if fresh then\n" +
            "  redis.call('DEL', KEYS[2])\n" +
            "  for i = 7, #ARGV do redis.call('" + push + "', KEYS[2], ARGV[i]) end\n" +
            "  note(KEYS[3], ARGV[3], ARGV[6])\n" +
            "  redis.call('PUBLISH', ARGV[4], ARGV[5])\n" +
            "end\n" +
            "return 1";
    }

    /**
     * Keys: guard, the list. ARGV: guard, channel, notice, then entries from ARGV[4] on. Each
     * entry removes only its first occurrence from the head (count 1), so removing a from [a, b,
     * a] leaves [b, a]. An entry not in the list changes nothing, the index is not touched, and
     * the notice is published whenever the call is fresh.
     */
    static final String LREM = NEWER +
        "if fresh then\n" +
        "  for i = 4, #ARGV do redis.call('LREM', KEYS[2], 1, ARGV[i]) end\n" +
        "  redis.call('PUBLISH', ARGV[2], ARGV[3])\n" +
        "end\n" +
        "return 1";

    /**
     * Same layout as LREM, but for a set. Each member from ARGV[4] on is removed and absent
     * members are ignored. The notice is published whenever the call is fresh, even when nothing
     * was removed.
     */
    static final String SREM = NEWER +
        "if fresh then\n" +
        "  for i = 4, #ARGV do redis.call('SREM', KEYS[2], ARGV[i]) end\n" +
        "  redis.call('PUBLISH', ARGV[2], ARGV[3])\n" +
        "end\n" +
        "return 1";

    /** Keys: guard, the key, the last popped value (returned again to a call that is not fresh). ARGV: guard, LPOP or RPOP, channel, notice. */
    static final String POP = NEWER +
        "if not fresh then return redis.call('GET', KEYS[3]) end\n" +
        "local out = redis.call(ARGV[2], KEYS[2])\n" +
        "if out then\n" +
        "  redis.call('SET', KEYS[3], out, 'PX', 86400000)\n" +
        "  redis.call('PUBLISH', ARGV[3], ARGV[4])\n" +
        "end\n" +
        "return out";

    /** Keys: guard, the board, the index, a hash of display values, the name-to-uuid hash. ARGV: guard, ZADD or ZINCRBY, score, member, index name, channel, notice, display value ('' = none). Returns the member's score. */
    static final String SCORE = MEMBER + NEWER +
        "local who = member(ARGV[4], KEYS[5])\n" +
        "if fresh then\n" +
        "  redis.call(ARGV[2], KEYS[2], ARGV[3], who)\n" +
        "  redis.call('SADD', KEYS[3], ARGV[5])\n" +
        "  if ARGV[8] ~= '' then redis.call('HSET', KEYS[4], who, ARGV[8]) end\n" +
        "  redis.call('PUBLISH', ARGV[6], ARGV[7])\n" +
        "end\n" +
        "return redis.call('ZSCORE', KEYS[2], who)";

    /** Keys: the board, the name-to-uuid hash. ARGV: the member. Returns the score and the rank, 0-based from the highest. */
    static final String READ_SCORE = MEMBER +
        "local who = member(ARGV[1], KEYS[2])\n" +
        "return {redis.call('ZSCORE', KEYS[1], who), redis.call('ZREVRANK', KEYS[1], who)}";

    /** Keys: guard, the board, the name-to-uuid hash. ARGV: guard, member, channel, notice. */
    static final String UNSCORE = MEMBER + NEWER +
        "if fresh then\n" +
        "  redis.call('ZREM', KEYS[2], member(ARGV[2], KEYS[3]))\n" +
        "  redis.call('PUBLISH', ARGV[3], ARGV[4])\n" +
        "end\n" +
        "return 1";

    /** Keys: guard, the lock. ARGV: guard, holder, ttl ms. Returns 1 when the holder has the lock. */
    static final String LOCK = NEWER +
        "if fresh and redis.call('SET', KEYS[2], ARGV[2], 'NX', 'PX', ARGV[3]) then return 1 end\n" +
        "if redis.call('GET', KEYS[2]) == ARGV[2] then return 1 end\n" +
        "return 0";

    /**
     * Keys: the lock. ARGV: holder. Deletes the lock only while it still holds this holder and
     * returns 1, else returns 0. The GET and DEL run in one script, so a lock that expired and was
     * taken by another holder in between is not removed. Unlike UNTAKE, it has no guard and
     * publishes nothing.
     */
    static final String UNLOCK = "if redis.call('GET', KEYS[1]) == ARGV[1] then return redis.call('DEL', KEYS[1]) end\nreturn 0";

    /** Keys: the lock. ARGV: holder, channel, notice. Releases the lock and announces it, only for its holder. */
    static final String UNTAKE =
        "if redis.call('GET', KEYS[1]) ~= ARGV[1] then return 0 end\n" +
        "redis.call('DEL', KEYS[1])\n" +
        "redis.call('PUBLISH', ARGV[2], ARGV[3])\n" +
        "return 1";

    /** Keys: guard, the lock, the index. ARGV: guard, holder, ttl ms, name, channel, notice, index stamp ('' = plain set). Returns 1 when the holder has the lock. */
    static final String TAKE = NOTE + NEWER +
        "if fresh and redis.call('SET', KEYS[2], ARGV[2], 'NX', 'PX', ARGV[3]) then\n" +
        "  note(KEYS[3], ARGV[4], ARGV[7])\n" +
        "  redis.call('PUBLISH', ARGV[5], ARGV[6])\n" +
        "  return 1\n" +
        "end\n" +
        "if redis.call('GET', KEYS[2]) == ARGV[2] then return 1 end\n" +
        "return 0";

    /**
     * Keys: the value key. ARGV: byte limit. Fails with TOOBIG before reading when the stored
     * string is longer than the limit. A missing key has length 0, so it passes and returns nil
     * with a PTTL of -2; a key without expiry gives -1.
     */
    static final String READ =
        "if redis.call('STRLEN', KEYS[1]) > tonumber(ARGV[1]) then return redis.error_reply('TOOBIG') end\n" +
        "return {redis.call('GET', KEYS[1]), redis.call('PTTL', KEYS[1])}";

    /**
     * Keys: the list. ARGV: byte limit, entry count. Reads only the first ARGV[2] entries; a count
     * of 1000 reads indexes 0 to 999, and Lua turns the string into a number for the subtraction.
     * Longer lists are cut rather than refused, and the byte check then runs in bounded.
     */
    static final String READ_LIST =
        "local all = redis.call('LRANGE', KEYS[1], 0, ARGV[2] - 1)\n" + bounded();

    /**
     * Takes the same ARGV as READ_LIST. SMEMBERS cannot take part of a set, so a set with more
     * members than ARGV[2] fails with TOOBIG as a whole.
     */
    static final String READ_SET =
        "if redis.call('SCARD', KEYS[1]) > tonumber(ARGV[2]) then return redis.error_reply('TOOBIG') end\n" +
        "local all = redis.call('SMEMBERS', KEYS[1])\n" + bounded();

    /**
     * Shared tail of the list and set reads; it expects a local named all, declared by the text
     * before it. Each entry counts its length plus 16 bytes, so three 10-byte entries give 78,
     * which fails with TOOBIG against a limit of 64. Otherwise it returns the entries and the
     * key's PTTL.
     */
    private static String bounded() {
        return
            "local size = 0\n" +
            "for i = 1, #all do size = size + #all[i] + 16 end\n" +
            "if size > tonumber(ARGV[1]) then return redis.error_reply('TOOBIG') end\n" +
            "return {all, redis.call('PTTL', KEYS[1])}";
    }

    /** Removes a name from an index once its key is gone. */
    static final String PRUNE = "if redis.call('EXISTS', KEYS[1]) == 0 then return redis.call('SREM', KEYS[2], ARGV[1]) end\nreturn 0";

    /** Keys: guard. ARGV: guard, channel, notice, deadline in ms by the Redis clock (0 = none). Returns 0 when the deadline has passed. */
    static final String PUBLISH = NEWER +
        "if not fresh then return 1 end\n" +
        "if ARGV[4] ~= '0' then\n" +
        "  local now = redis.call('TIME')\n" +
        "  if tonumber(now[1]) * 1000 + math.floor(tonumber(now[2]) / 1000) > tonumber(ARGV[4]) then return 0 end\n" +
        "end\n" +
        "redis.call('PUBLISH', ARGV[2], ARGV[3])\n" +
        "return 1";
}
