/*
 * Carries one world scan's outcome: stored and selected chunks, their bounds, and region files
 * seen.
 */
package mcast.worldmapscanner;

import java.io.File;
import java.util.List;

public record MapScanResult(
        String worldName,
        File regionDirectory,
        List<ChunkCoord> storedChunks,
        List<ChunkCoord> selectedChunks,
        MapBounds storedBounds,
        MapBounds outputBounds,
        int regionFilesSeen
) {
}
