// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

public interface Chunk {
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
}
