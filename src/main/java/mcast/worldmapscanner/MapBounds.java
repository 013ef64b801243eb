/*
 * Holds an inclusive rectangle of block columns and converts it to 16-block chunk ranges. Bounds
 * are built directly, by fromChunks, which widens a set of chunks to their full block extent, or
 * by square, which centres a given size on a point. Each path passes the constructor's check.
 * Overflow raises an exception instead of wrapping.
 */
package mcast.worldmapscanner;

import java.util.List;

/**
 * Inclusive block-space rectangle.
 */
public record MapBounds(int minBlockX, int maxBlockX, int minBlockZ, int maxBlockZ) {

    /**
     * Equal min and max are allowed and give a bound one column wide.
     */
    public MapBounds {
        if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
            throw new IllegalArgumentException("Invalid map bounds");
        }
    }

    /**
     * Example: chunks (-1, 2) and (3, 0) give x -16..63 and z 0..47. The exact arithmetic throws
     * ArithmeticException on int overflow.
     */
    public static MapBounds fromChunks(List<ChunkCoord> chunks) {
        if (chunks.isEmpty()) {
            throw new IllegalArgumentException("Cannot create bounds from an empty chunk list");
        }

        int minChunkX = Integer.MAX_VALUE;
        int maxChunkX = Integer.MIN_VALUE;
        int minChunkZ = Integer.MAX_VALUE;
        int maxChunkZ = Integer.MIN_VALUE;
        for (ChunkCoord coord : chunks) {
            minChunkX = Math.min(minChunkX, coord.x());
            maxChunkX = Math.max(maxChunkX, coord.x());
            minChunkZ = Math.min(minChunkZ, coord.z());
            maxChunkZ = Math.max(maxChunkZ, coord.z());
        }

        return new MapBounds(
                Math.multiplyExact(minChunkX, 16),
                Math.addExact(Math.multiplyExact(maxChunkX, 16), 15),
                Math.multiplyExact(minChunkZ, 16),
                Math.addExact(Math.multiplyExact(maxChunkZ, 16), 15)
        );
    }

    public static MapBounds square(int centerX, int centerZ, int sizeBlocks) {
        if (sizeBlocks < 1) {
            throw new IllegalArgumentException("Square size must be positive");
        }
        // Even sizes place the centre right of middle: centre 10 with size 4 gives 8..11, and size
        // 5 gives 8..12. The arithmetic is done in long so toInt can reject out-of-range results.
        long minX = (long) centerX - Math.floorDiv(sizeBlocks, 2);
        long minZ = (long) centerZ - Math.floorDiv(sizeBlocks, 2);
        long maxX = minX + sizeBlocks - 1L;
        long maxZ = minZ + sizeBlocks - 1L;
        return new MapBounds(toInt(minX), toInt(maxX), toInt(minZ), toInt(maxZ));
    }

    /**
     * Returned as long because the span from Integer.MIN_VALUE to Integer.MAX_VALUE is 2^32
     * columns.
     */
    public long width() {
        return (long) maxBlockX - minBlockX + 1L;
    }

    public long height() {
        return (long) maxBlockZ - minBlockZ + 1L;
    }

    /**
     * floorDiv puts block -1 in chunk -1, where plain division would give 0.
     */
    public int minChunkX() {
        return Math.floorDiv(minBlockX, 16);
    }

    public int maxChunkX() {
        return Math.floorDiv(maxBlockX, 16);
    }

    public int minChunkZ() {
        return Math.floorDiv(minBlockZ, 16);
    }

    public int maxChunkZ() {
        return Math.floorDiv(maxBlockZ, 16);
    }

    public boolean intersectsChunk(ChunkCoord coord) {
        int chunkMinX = Math.multiplyExact(coord.x(), 16);
        int chunkMinZ = Math.multiplyExact(coord.z(), 16);
        int chunkMaxX = Math.addExact(chunkMinX, 15);
        int chunkMaxZ = Math.addExact(chunkMinZ, 15);
        return chunkMaxX >= minBlockX
                && chunkMinX <= maxBlockX
                && chunkMaxZ >= minBlockZ
                && chunkMinZ <= maxBlockZ;
    }

    /** True when the two bounds share at least one map column. */
    public boolean intersects(MapBounds other) {
        return other.maxBlockX >= minBlockX && other.minBlockX <= maxBlockX
                && other.maxBlockZ >= minBlockZ && other.minBlockZ <= maxBlockZ;
    }

    public String describe() {
        return "blocks x=" + minBlockX + ".." + maxBlockX
                + ", z=" + minBlockZ + ".." + maxBlockZ
                + " (" + width() + " x " + height() + ")";
    }

    private static int toInt(long value) {
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Map bounds exceed Minecraft integer coordinates");
        }
        return (int) value;
    }
}
