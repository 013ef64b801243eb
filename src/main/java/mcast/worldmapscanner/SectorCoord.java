/*
 * Sector grid position; fromChunk uses floorDiv so negatives round down, for example with 32
 * chunks per sector chunk -1 is in sector -1 and chunk 31 is in sector 0.
 */
package mcast.worldmapscanner;

public record SectorCoord(int x, int z) {
    public static SectorCoord fromChunk(ChunkCoord coord, int sectorChunks) {
        return new SectorCoord(
                Math.floorDiv(coord.x(), sectorChunks),
                Math.floorDiv(coord.z(), sectorChunks)
        );
    }

    public int minChunkX(int sectorChunks) {
        return x * sectorChunks;
    }

    public int minChunkZ(int sectorChunks) {
        return z * sectorChunks;
    }

    public long key() {
        // x fills the high 32 bits and z the low 32 bits; masking z stops its sign bits from
        // overwriting x.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
