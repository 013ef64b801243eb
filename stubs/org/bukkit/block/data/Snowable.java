// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.block.data;

/**
 * Block data of a block that snow on top of it turns snowy, such as grass.
 */
public interface Snowable extends BlockData {
    boolean isSnowy();
}
