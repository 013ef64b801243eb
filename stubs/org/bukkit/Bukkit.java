// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

import java.util.List;

import org.bukkit.scheduler.BukkitScheduler;

/**
 * Static access to the running server, which the server sets once at its start.
 */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server, while Bukkit throws on a second call.
     */
    public static void setServer(Server value) {
        server = value;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static int broadcastMessage(String message) {
        return server.broadcastMessage(message);
    }
}
