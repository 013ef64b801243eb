// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/**
 * Block data of a snow block, which stacks from one layer up to its maximum.
 */
public interface Snow extends BlockData {
    int getLayers();

    int getMaximumLayers();
}
