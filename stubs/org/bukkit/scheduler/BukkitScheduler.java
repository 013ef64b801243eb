// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    /** Runs the task on the main thread, after the work already queued there. */
    void runTask(JavaPlugin plugin, Runnable task);

    /** Runs the task off the main thread. */
    void runTaskAsynchronously(JavaPlugin plugin, Runnable task);
}
