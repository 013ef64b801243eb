/*
 * Builds 4096-byte region headers by hand with entry, then checks readRegionHeader and scan
 * against them. A chunk is listed only when both its offset and its sector count are non-zero, and
 * a file shorter than 4096 bytes gives no chunks at all. scan skips file names that are not region
 * names, drops chunks listed twice and sorts by z then x. It also counts the region files it read
 * and derives the output bounds.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegionChunkScannerTest {
    @TempDir
    File folder;

    @Test
    void headerListsOnlyEntriesWithOffsetAndSectorCount() throws IOException {
        byte[] header = new byte[4096];
        entry(header, 0, 0, 2, 1);
        entry(header, 5, 1, 3, 0);   // no sector count
        entry(header, 6, 1, 0, 1);   // no offset
        // An offset of 256 sets only the middle byte, yet still counts as non-zero.
        entry(header, 31, 31, 256, 2); // offset only in the middle byte
        // Region -1,-2 begins at chunk -32,-64, so local 0,0 is -32,-64 and local 31,31 is -1,-33.
        File region = new File(folder, "r.-1.-2.mca");
        Files.write(region.toPath(), header);

        assertEquals(List.of(new ChunkCoord(-32, -64), new ChunkCoord(-1, -33)),
                RegionChunkScanner.readRegionHeader(region));
    }

    @Test
    void shortFilesAreSkippedWhole() throws IOException {
        byte[] header = new byte[4096];
        entry(header, 0, 0, 2, 1);
        File region = new File(folder, "r.0.0.mca");
        // One byte short of a full header is enough to drop the whole file.
        Files.write(region.toPath(), Arrays.copyOf(header, 4095));

        assertEquals(List.of(), RegionChunkScanner.readRegionHeader(region));
    }

    @Test
    void scanSkipsOtherNamesDropsDuplicatesAndSortsByZThenX() throws IOException {
        File regions = new File(folder, "region");
        Files.createDirectories(regions.toPath());
        byte[] header = new byte[4096];
        entry(header, 3, 0, 2, 1);
        entry(header, 1, 2, 3, 1);
        Files.write(new File(regions, "r.0.0.mca").toPath(), header);
        // The same region under another spelling lists the same chunks again.
        Files.write(new File(regions, "r.-0.00.mca").toPath(), header);
        // Neither the .bak name nor the non-numeric x matches a region name, so both files are
        // skipped.
        Files.write(new File(regions, "r.1.0.mca.bak").toPath(), header);
        Files.write(new File(regions, "r.x.0.mca").toPath(), header);

        MapScanResult scan = RegionChunkScanner.scan("world", folder, settings());
        // Chunk 3,0 comes first because its z of 0 is lower than 2.
        assertEquals(List.of(new ChunkCoord(3, 0), new ChunkCoord(1, 2)), scan.storedChunks());
        // Both spellings of region 0,0 count as seen, even though their chunks are merged.
        assertEquals(2, scan.regionFilesSeen());
        // Chunks x 1..3 and z 0..2 give blocks x 16..63 and z 0..47.
        assertEquals(new MapBounds(16, 63, 0, 47), scan.outputBounds());
    }

    private static MapSettings settings() {
        return new MapSettings("", ScanMode.AUTO, 0, 0, 8192, 16, 128, 1024, "output", 4096,
                true, 0.42, true, true, true, false, 16, true, 250);
    }

    private static void entry(byte[] header, int localX, int localZ, int offset, int sectors) {
        // Each entry is 4 bytes, in rows of 32 by localZ: a three-byte big-endian offset, then one
        // byte of sector count.
        int index = 4 * (localX + localZ * 32);
        header[index] = (byte) (offset >> 16);
        header[index + 1] = (byte) (offset >> 8);
        header[index + 2] = (byte) offset;
        header[index + 3] = (byte) sectors;
    }
}
