// Stand-in for the Paper server API: runs plugin tasks on the server's tick loop.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable work;
        final long period;
        long due;

        Task(Plugin plugin, Runnable work, long period, long due) {
            this.plugin = plugin;
            this.work = work;
            this.period = period;
            this.due = due;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /** Runs on the next tick. */
    public void runTask(Plugin plugin, Runnable work) { schedule(plugin, work, 1, 0); }

    /** Runs after delay ticks (at least one), then every period ticks. */
    public void runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        schedule(plugin, work, delay, Math.max(1, period));
    }

    private void schedule(Plugin plugin, Runnable work, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        tasks.add(new Task(plugin, work, period, tick + Math.max(1, delay)));
    }

    public void cancelTasks(Plugin plugin) { tasks.removeIf(task -> task.plugin == plugin); }

    /** Advances one tick and runs the tasks that are due, in the order they were scheduled. */
    public void heartbeat() {
        tick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.due != tick || !tasks.contains(task)) continue;
            if (task.period > 0) task.due += task.period;
            else tasks.remove(task);
            try {
                task.work.run();
            } catch (RuntimeException exception) {
                task.plugin.getLogger().log(Level.WARNING, "Task generated an exception", exception);
            }
        }
    }
}
