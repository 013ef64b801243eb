/*
 * Chunk x/z pair; key packs x into the high and z into the low 32 bits.
 */
package mcast.worldmapscanner;

public record ChunkCoord(int x, int z) {

    public long key() {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }
}
