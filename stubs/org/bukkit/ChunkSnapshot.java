// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

/**
 * A chunk's blocks at chunk-local x and z (0 to 15) and world y.
 */
public interface ChunkSnapshot {
    int getHighestBlockYAt(int x, int z);

    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

    Biome getBiome(int x, int y, int z);
}
