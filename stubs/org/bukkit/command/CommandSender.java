// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
