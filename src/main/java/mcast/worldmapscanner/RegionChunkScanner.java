/*
 * Finds which chunks a world has stored by reading only the 4096-byte location header of each
 * r.X.Z.mca file in the world's region folder, without loading any chunk. scan gathers distinct
 * coordinates from all files, sorts them by z and then x, and works out the stored bounds. It then
 * picks the output bounds from the scan mode and keeps only the chunks that touch them.
 * readRegionHeader applies the same reading to a single file.
 */
package mcast.worldmapscanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegionChunkScanner {
    private static final Pattern REGION_FILE_PATTERN = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final int REGION_SIZE = 32;
    private static final int HEADER_BYTES = 4096;

    private RegionChunkScanner() {
    }

    public static MapScanResult scan(String worldName, File worldFolder, MapSettings settings) {
        File regionDirectory = new File(worldFolder, "region");
        List<ChunkCoord> stored = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        int regionFilesSeen = 0;

        // listFiles returns null when the folder is missing or unreadable; the scan then reports
        // zero files and no chunks.
        File[] regionFiles = regionDirectory.listFiles((directory, name) ->
                REGION_FILE_PATTERN.matcher(name).matches());
        if (regionFiles != null) {
            regionFilesSeen = regionFiles.length;
            for (File regionFile : regionFiles) {
                readRegionFile(regionFile, stored, seen);
            }
        }

        // For example, chunk (5, 0) sorts before (0, 1).
        stored.sort(Comparator.comparingInt(ChunkCoord::z).thenComparingInt(ChunkCoord::x));
        MapBounds storedBounds = stored.isEmpty() ? null : MapBounds.fromChunks(stored);
        // SQUARE keeps the manual bounds even when nothing is stored. AUTO with no stored chunks
        // gives null bounds and an empty selection.
        MapBounds outputBounds = settings.scanMode() == ScanMode.SQUARE
                ? settings.manualBounds() : storedBounds;
        List<ChunkCoord> selected = outputBounds == null
                ? List.of()
                : stored.stream().filter(outputBounds::intersectsChunk).toList();

        return new MapScanResult(
                worldName,
                regionDirectory,
                List.copyOf(stored),
                List.copyOf(selected),
                storedBounds,
                outputBounds,
                regionFilesSeen
        );
    }

    static List<ChunkCoord> readRegionHeader(File regionFile) {
        List<ChunkCoord> chunks = new ArrayList<>();
        readRegionFile(regionFile, chunks, new HashSet<>());
        chunks.sort(Comparator.comparingInt(ChunkCoord::z).thenComparingInt(ChunkCoord::x));
        return List.copyOf(chunks);
    }

    /**
     * A file whose name does not parse, that cannot be read, or that is shorter than the header
     * adds nothing and raises no error.
     */
    private static void readRegionFile(File regionFile, List<ChunkCoord> chunks, Set<Long> seen) {
        Matcher matcher = REGION_FILE_PATTERN.matcher(regionFile.getName());
        if (!matcher.matches()) return;

        final int regionX;
        final int regionZ;
        try {
            regionX = Integer.parseInt(matcher.group(1));
            regionZ = Integer.parseInt(matcher.group(2));
        } catch (NumberFormatException ignored) {
            return;
        }

        byte[] header = new byte[HEADER_BYTES];
        int bytesRead;
        try (InputStream input = new FileInputStream(regionFile)) {
            bytesRead = input.readNBytes(header, 0, HEADER_BYTES);
        } catch (IOException ignored) {
            return;
        }
        if (bytesRead < HEADER_BYTES) return;

        for (int localZ = 0; localZ < REGION_SIZE; localZ++) {
            for (int localX = 0; localX < REGION_SIZE; localX++) {
                // Each chunk has a 4-byte entry at position x + z * 32; local (1, 2) starts at
                // byte 4 * (1 + 64) = 260.
                int index = 4 * (localX + localZ * REGION_SIZE);
                // The first three bytes are a big-endian sector offset and the fourth is a sector
                // count; zero in either means the chunk is not stored.
                int offset = ((header[index] & 0xFF) << 16)
                        | ((header[index + 1] & 0xFF) << 8)
                        | (header[index + 2] & 0xFF);
                int sectors = header[index + 3] & 0xFF;
                if (offset == 0 || sectors == 0) continue;

                // For example, region (-1, 0) with local (3, 5) gives chunk (-29, 5).
                ChunkCoord coord = new ChunkCoord(
                        regionX * REGION_SIZE + localX,
                        regionZ * REGION_SIZE + localZ);
                // Keys that were already seen are skipped, so a chunk is counted once even if
                // several files list it.
                if (seen.add(coord.key())) {
                    chunks.add(coord);
                }
            }
        }
    }
}
