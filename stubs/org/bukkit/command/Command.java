// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.command;

/**
 * A command that senders can type; the plug-in only receives it.
 */
public abstract class Command {
}
