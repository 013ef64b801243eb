/*
 * Groups a list of chunk coordinates into square sectors and tracks each sector's progress toward
 * being composed. The constructor restores progress from disk: a sector with a resolved marker in
 * the sectors directory starts complete, and otherwise each chunk whose tile file already exists
 * counts as processed. Callers then report finished chunks through markProcessedAndGetReady or
 * poll nextReadySector, and close the sector with markSectorWritten or markSectorFailed. Both maps
 * hold the same SectorState objects, so a change made through either one is seen by the other.
 */
package mcast.worldmapscanner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SectorTracker {
    /**
     * Insertion order follows the first appearance of each sector in the input chunks, so
     * nextReadySector and sectorCoords walk sectors in that order.
     */
    private final Map<SectorCoord, SectorState> sectors = new LinkedHashMap<>();
    /**
     * Keyed by chunk.key(), and each value is the very SectorState stored in sectors.
     */
    private final Map<Long, SectorState> chunkToSector = new HashMap<>();
    private final int sectorChunks;
    private final File tilesDirectory;
    private final File sectorsDirectory;

    public SectorTracker(List<ChunkCoord> chunks, File tilesDirectory, File sectorsDirectory, int sectorSizeBlocks) {
        // Integer division by 16 blocks per chunk, at least 1: 512 gives 32 chunks, 520 also gives
        // 32, and 8 gives 0, which is raised to 1.
        this.sectorChunks = Math.max(1, sectorSizeBlocks / 16);
        this.tilesDirectory = tilesDirectory;
        this.sectorsDirectory = sectorsDirectory;
        Map<SectorCoord, List<ChunkCoord>> grouped = new LinkedHashMap<>();

        for (ChunkCoord chunk : chunks) {
            SectorCoord sectorCoord = SectorCoord.fromChunk(chunk, sectorChunks);
            grouped.computeIfAbsent(sectorCoord, ignored -> new ArrayList<>()).add(chunk);
        }

        for (var entry : grouped.entrySet()) {
            SectorState sector = new SectorState(entry.getKey(), entry.getValue());
            // A resolved sector skips the tile checks entirely.
            if (SectorPaths.isSectorResolved(sectorsDirectory, sector.coord())) {
                sector.markComplete();
            } else {
                for (ChunkCoord chunk : sector.chunks()) {
                    // A tile already on disk counts as processed, so earlier work is not lost when
                    // a new tracker is built.
                    if (TilePaths.tileFile(tilesDirectory, chunk).isFile()) {
                        sector.markProcessed(chunk);
                    }
                }
            }

            sectors.put(sector.coord(), sector);
            for (ChunkCoord chunk : sector.chunks()) {
                chunkToSector.put(chunk.key(), sector);
            }
        }
    }

    public int sectorChunks() {
        return sectorChunks;
    }

    public int totalSectors() {
        return sectors.size();
    }

    public int completeSectors() {
        int complete = 0;
        for (SectorState sector : sectors.values()) {
            if (sector.complete()) {
                complete++;
            }
        }
        return complete;
    }

    public boolean allComplete() {
        for (SectorState sector : sectors.values()) {
            if (!sector.complete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Chunks outside every tracked sector return false.
     */
    public boolean isSectorComplete(ChunkCoord chunk) {
        SectorState sector = chunkToSector.get(chunk.key());
        return sector != null && sector.complete();
    }

    /**
     * True if the whole sector is complete or this chunk's own tile exists; an untracked chunk is
     * false even when a tile file exists for it.
     */
    public boolean isChunkResolved(ChunkCoord chunk) {
        SectorState sector = chunkToSector.get(chunk.key());
        return sector != null && (sector.complete() || TilePaths.tileFile(tilesDirectory, chunk).isFile());
    }

    /**
     * Returns the sector only when this chunk's report leaves it ready to compose, marking it
     * composing first; returns null for untracked chunks, complete sectors, or sectors not yet
     * ready.
     */
    public SectorState markProcessedAndGetReady(ChunkCoord chunk) {
        SectorState sector = chunkToSector.get(chunk.key());
        if (sector == null || sector.complete()) {
            return null;
        }

        sector.markProcessed(chunk);
        if (!sector.readyToCompose()) {
            return null;
        }

        sector.markComposing();
        return sector;
    }

    /**
     * Picks the first ready sector in insertion order and marks it composing before returning it;
     * null when none is ready.
     */
    public SectorState nextReadySector() {
        for (SectorState sector : sectors.values()) {
            if (sector.readyToCompose()) {
                sector.markComposing();
                return sector;
            }
        }
        return null;
    }

    public List<SectorCoord> sectorCoords() {
        // Returns an unmodifiable copy, so later changes to the tracker don't show through it.
        return List.copyOf(sectors.keySet());
    }

    public int sectorChunkCount(SectorCoord coord) {
        SectorState sector = sectors.get(coord);
        return sector == null ? 0 : sector.chunks().size();
    }

    public void markSectorWritten(SectorState sector) {
        sector.markComplete();
    }

    /**
     * Only clears the composing mark and does not complete the sector, so nextReadySector can hand
     * it out again if it still reports ready.
     */
    public void markSectorFailed(SectorState sector) {
        sector.clearComposing();
    }

    /**
     * Counts only files that existed and were actually deleted; a failed delete is left out of the
     * count without an error.
     */
    public int deleteTileFiles(SectorState sector) {
        int deleted = 0;
        for (ChunkCoord chunk : sector.chunks()) {
            File tileFile = TilePaths.tileFile(tilesDirectory, chunk);
            if (tileFile.isFile() && tileFile.delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
