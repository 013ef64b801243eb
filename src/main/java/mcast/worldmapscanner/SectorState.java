/*
 * Tracks one sector's progress: the chunk list copied at construction, the set of processed chunk
 * keys, and complete and composing flags. Callers mark chunks as processed until readyToCompose
 * holds, then set composing, and finish with markComplete; clearComposing lets the sector become
 * ready again.
 */
package mcast.worldmapscanner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SectorState {
    private final SectorCoord coord;
    private final List<ChunkCoord> chunks;
    /**
     * Stored as keys, so marking the same chunk twice counts only once.
     */
    private final Set<Long> processedChunks = new HashSet<>();
    private boolean complete;
    private boolean composing;

    public SectorState(SectorCoord coord, List<ChunkCoord> chunks) {
        this.coord = coord;
        this.chunks = List.copyOf(chunks);
    }

    public SectorCoord coord() {
        return coord;
    }

    public List<ChunkCoord> chunks() {
        return chunks;
    }

    public boolean complete() {
        return complete;
    }

    public void markComplete() {
        complete = true;
        composing = false;
        // The set is emptied once the sector is complete, so processedCount reads 0 after
        // completion.
        processedChunks.clear();
    }

    public boolean composing() {
        return composing;
    }

    public void markComposing() {
        composing = true;
    }

    public void clearComposing() {
        composing = false;
    }

    public void markProcessed(ChunkCoord coord) {
        processedChunks.add(coord.key());
    }

    public boolean readyToCompose() {
        // The test uses >= on counts, so keys outside the chunk list also count, and a sector with
        // no chunks is ready at once.
        return !complete && !composing && processedChunks.size() >= chunks.size();
    }

    public int processedCount() {
        return processedChunks.size();
    }
}
