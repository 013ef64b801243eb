/*
 * Names a sector's image "x.z.png" and its empty marker "x.z.empty" in the sectors folder. A
 * sector with either file present as a regular file counts as resolved.
 */
package mcast.worldmapscanner;

import java.io.File;

public final class SectorPaths {
    private SectorPaths() {
    }

    public static File sectorFile(File sectorsDirectory, SectorCoord coord) {
        return new File(sectorsDirectory, coord.x() + "." + coord.z() + ".png");
    }

    public static File emptySectorMarkerFile(File sectorsDirectory, SectorCoord coord) {
        return new File(sectorsDirectory, coord.x() + "." + coord.z() + ".empty");
    }

    public static boolean isSectorResolved(File sectorsDirectory, SectorCoord coord) {
        return sectorFile(sectorsDirectory, coord).isFile() || emptySectorMarkerFile(sectorsDirectory, coord).isFile();
    }
}
