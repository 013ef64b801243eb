// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    World getWorld();
}
