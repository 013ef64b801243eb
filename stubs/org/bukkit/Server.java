// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

/**
 * The server behind Bukkit's static calls.
 */
public interface Server {
    World getWorld(String name);

    List<World> getWorlds();

    BukkitScheduler getScheduler();

    /** Sends the message to everyone who reads the server, and returns how many did. */
    int broadcastMessage(String message);
}
