// Stand-in (stubs/) for the Bukkit API, not the real server.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Sync tasks run by server ticks. */
public class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;

        Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }
    }

    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private int nextId = 1;
    private long currentTick;

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(plugin, task, delay, -1);
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.put(nextId, new Task(plugin, task, currentTick + Math.max(1, delay), period));
        return nextId++;
    }

    public void cancelTask(int taskId) { tasks.remove(taskId); }

    public void cancelTasks(Plugin plugin) { tasks.values().removeIf(t -> t.plugin == plugin); }

    /** Advances one tick and runs every task that is due. */
    public void tick() {
        currentTick++;
        for (Map.Entry<Integer, Task> entry : new ArrayList<>(tasks.entrySet())) {
            Task t = entry.getValue();
            if (t.due > currentTick || tasks.get(entry.getKey()) != t) continue;
            // A period of zero runs once here, while Bukkit treats it as one and repeats every
            // tick.
            if (t.period > 0) t.due += t.period;
            else tasks.remove(entry.getKey());
            try {
                t.runnable.run();
            } catch (RuntimeException e) {
                Logger.getLogger(t.plugin.getName()).log(Level.WARNING, "Task " + entry.getKey() + " failed", e);
            }
        }
    }
}
