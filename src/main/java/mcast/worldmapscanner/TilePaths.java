/*
 * Maps a chunk coordinate to its PNG tile, stored in folders of 32 by 32 chunk regions.
 */
package mcast.worldmapscanner;

import java.io.File;

public final class TilePaths {
    private TilePaths() {
    }

    public static File tileFile(File tilesDirectory, ChunkCoord coord) {
        // floorDiv puts chunk -1 in region -1, not region 0.
        int regionX = Math.floorDiv(coord.x(), 32);
        int regionZ = Math.floorDiv(coord.z(), 32);
        File regionDir = new File(tilesDirectory, "r." + regionX + "." + regionZ);
        return new File(regionDir, "c." + coord.x() + "." + coord.z() + ".png");
    }
}
