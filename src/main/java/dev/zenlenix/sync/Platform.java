/*
 * What SyncService needs of the server it runs on: its log, the service in use, its main thread, the
 * events of its scripts, its chat and its console. The plug-in's main class is the one Platform.
 */
package dev.zenlenix.sync;

import java.util.Map;
import java.util.UUID;

/** The server, as SyncService sees it. */
interface Platform {
    void warn(String line);

    void info(String line);

    /** The service in use, which may have replaced the one asking; null when there is none. */
    SyncService current();

    /** Runs the task on the main thread, or answers false when too many already wait there. */
    boolean main(Runnable task);

    /** Runs the task on the main thread, however many wait. */
    void mainAlways(Runnable task);

    /** Fires a script event with its key, its local variables and, when it has one, its player. */
    void fire(String event, String key, Map<String, Object> locals, UUID player);

    /** Shows the text to every player and the console. */
    void broadcast(String text);

    /** Runs the command as the console. */
    void command(String command);
}
