// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Color;

public interface BlockData {
    /** The stand-in has no vanilla map colours and answers null. */
    Color getMapColor();
}
