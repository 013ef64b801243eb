/*
 * Checks how the sector tracker hands out sectors. A sector is returned once, when its last listed
 * chunk is marked processed, and a failed sector comes back through nextReadySector. The second
 * test first writes a tile file and an empty-sector marker to disk. A tracker built over those
 * folders then counts those chunks as resolved before any work is done.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectorTrackerTest {
    private static final ChunkCoord FIRST = new ChunkCoord(0, 0);
    private static final ChunkCoord SECOND = new ChunkCoord(1, 0);
    /**
     * Chunks 0,0 and 1,0 are the only listed chunks of one sector, while 16,0 lies alone in the
     * next, as the marker for sector 1,0 in the resume test shows.
     */
    private static final ChunkCoord NEXT_SECTOR = new ChunkCoord(16, 0);

    @TempDir
    File folder;

    @Test
    void aSectorIsHandedOutOnceWhenItsLastChunkIsProcessed() {
        SectorTracker tracker = tracker();
        // Only one of the sector's two listed chunks is done, so nothing is ready yet.
        assertNull(tracker.markProcessedAndGetReady(FIRST));
        SectorState ready = tracker.markProcessedAndGetReady(SECOND);
        assertEquals(List.of(FIRST, SECOND), ready.chunks());
        // Marking a chunk of an already handed-out sector again gives null, not the sector a
        // second time.
        assertNull(tracker.markProcessedAndGetReady(SECOND));
        assertNull(tracker.nextReadySector());

        // A failed composition makes the sector ready again.
        tracker.markSectorFailed(ready);
        assertSame(ready, tracker.nextReadySector());
        tracker.markSectorWritten(ready);
        assertFalse(tracker.allComplete());
        // allComplete stays false while chunk 16,0 is unprocessed, and a written sector is not
        // handed out again.
        assertNull(tracker.markProcessedAndGetReady(FIRST));
    }

    @Test
    void aResumedTrackerTakesTilesAndSectorsFromDisk() throws IOException {
        File tiles = new File(folder, "tiles");
        File sectors = new File(folder, "sectors");
        File tile = TilePaths.tileFile(tiles, FIRST);
        Files.createDirectories(tile.getParentFile().toPath());
        Files.createFile(tile.toPath());
        Files.createDirectories(sectors.toPath());
        // Empty files are enough for the tracker to treat the tile and the sector as already done.
        Files.createFile(SectorPaths.emptySectorMarkerFile(sectors, new SectorCoord(1, 0)).toPath());

        SectorTracker tracker = new SectorTracker(List.of(FIRST, SECOND, NEXT_SECTOR), tiles, sectors, 256);
        assertTrue(tracker.isChunkResolved(FIRST));
        assertFalse(tracker.isChunkResolved(SECOND));
        assertTrue(tracker.isChunkResolved(NEXT_SECTOR));
        // Only sector 1,0 counts as complete: sector 0,0 has a tile for chunk 0,0 but not for
        // chunk 1,0.
        assertEquals(1, tracker.completeSectors());
        // Processing the one unresolved chunk completes sector 0,0, because the tile on disk
        // already covers chunk 0,0.
        assertNotNull(tracker.markProcessedAndGetReady(SECOND));
    }

    private SectorTracker tracker() {
        return new SectorTracker(List.of(FIRST, SECOND, NEXT_SECTOR), new File(folder, "tiles"),
                new File(folder, "sectors"), 256);
    }
}
