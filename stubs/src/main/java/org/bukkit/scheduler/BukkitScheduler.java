/*
 * Stand-in for the Bukkit server API (a host program that no registry serves): runs tasks on the server's one main thread, at 20 ticks a second.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private final ScheduledThreadPoolExecutor main;
    private final Consumer<String> log;
    private volatile Thread thread;

    public BukkitScheduler(Consumer<String> log) {
        this.log = log;
        this.main = new ScheduledThreadPoolExecutor(1, task -> {
            thread = new Thread(task, "Server thread");
            thread.setDaemon(true);
            return thread;
        });
    }

    public Future<?> runTask(JavaPlugin plugin, Runnable task) {
        return main.submit(safely(task));
    }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long ticks) {
        main.schedule(safely(task), ticks * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        main.scheduleAtFixedRate(safely(task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Whether this is the main thread. */
    public boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    /** Stops running tasks. */
    public void shutdown() {
        main.shutdownNow();
    }

    private Runnable safely(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                log.accept("A task threw " + e);
            }
        };
    }
}
