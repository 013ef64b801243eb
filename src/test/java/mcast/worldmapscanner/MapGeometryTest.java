/*
 * Checks the block arithmetic of MapBounds and the piece plan of PiecePlanner. MapBounds covers
 * square centring for even and odd sizes, fromChunks covering whole chunks, intersectsChunk at
 * chunk edges, and rejection of edges past the int range. PiecePlanner covers a single piece for a
 * map that fits and, for a wider one, a grid of 8192-block pieces in rings around a centre piece.
 * In that grid the first ring is named by compass and the outer ring by offset.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * MapBounds and PiecePlanner: the block rectangles that every map and piece is cut to.
 */
class MapGeometryTest {
    @Test
    void squareWithAnEvenSizePutsTheCentreRightOfTheMiddle() {
        // With size 4 centred at x 0, the even size puts two blocks west (-2, -1) and one east
        // (1); the z range 8..11 follows in the same way around 10. Size 5 is symmetric, -2..2.
        assertEquals(new MapBounds(-2, 1, 8, 11), MapBounds.square(0, 10, 4));
        assertEquals(new MapBounds(-2, 2, -2, 2), MapBounds.square(0, 0, 5));
    }

    @Test
    void fromChunksSpansEveryChunkFully() {
        // Chunk 2,0 spans x 32..47, and chunk -1,3 spans x -16..-1 and z 48..63, so the union is x
        // -16..47 and z 0..63.
        assertEquals(new MapBounds(-16, 47, 0, 63),
                MapBounds.fromChunks(List.of(new ChunkCoord(2, 0), new ChunkCoord(-1, 3))));
    }

    @Test
    void intersectsChunkCountsOneSharedColumnAndNoMore() {
        // Block 16 is the first column of chunk 1, so chunk 1,0 meets these bounds. Chunk -1 ends
        // at block -1 and chunk 0,1 starts at z 16, so neither touches them.
        MapBounds bounds = new MapBounds(0, 16, 0, 15);
        assertTrue(bounds.intersectsChunk(new ChunkCoord(1, 0)));
        assertFalse(bounds.intersectsChunk(new ChunkCoord(-1, 0)));
        assertFalse(bounds.intersectsChunk(new ChunkCoord(0, 1)));
    }

    @Test
    void boundsPastTheIntRangeAreRejected() {
        // The two cases throw different exception types: a square edge past the int range, and a
        // chunk coordinate whose block edge, 16 times it, overflows.
        assertThrows(IllegalArgumentException.class, () -> MapBounds.square(Integer.MAX_VALUE, 0, 4));
        assertThrows(ArithmeticException.class,
                () -> MapBounds.fromChunks(List.of(new ChunkCoord(Integer.MAX_VALUE / 8, 0))));
    }

    @Test
    void aMapThatFitsIsOnePieceOfTheWholeBounds() {
        MapBounds bounds = new MapBounds(-5000, 3000, 100, 200);
        // The 8001 by 101 block area fits one piece, and with no chunks listed that piece is
        // marked empty.
        List<OutputPiece> pieces = PiecePlanner.plan(bounds, List.of(), 7, 7);
        assertEquals(1, pieces.size());
        assertEquals(bounds, pieces.getFirst().bounds());
        assertEquals("world-map.png", pieces.getFirst().fileName());
        assertTrue(pieces.getFirst().empty());
    }

    @Test
    void aLargerMapIsCutIntoRingsAroundTheCentre() {
        // Reaches two pieces east of the central square, so two rings: a 5 by 5 grid.
        MapBounds bounds = new MapBounds(-4096, 12_288, -4096, 4095);
        // The centre piece spans -4096..4095, 8192 blocks. The east edge 12288 is the first block
        // past the first ring, so a second ring is needed.
        List<OutputPiece> pieces = PiecePlanner.plan(bounds, List.of(new ChunkCoord(0, 0)), 0, 0);

        assertEquals(25, pieces.size());
        assertEquals(new MapBounds(-4096, 4095, -4096, 4095), pieces.get(0).bounds());
        // Only the centre piece holds chunk 0,0, so all the others are empty.
        assertFalse(pieces.get(0).empty());
        assertTrue(pieces.get(1).empty());
        // The order is the centre, then the first ring in rows from north to south, then the outer
        // ring named by signed offsets.
        assertEquals(List.of("world-map.png", "world-map-north-west.png", "world-map-north.png",
                "world-map-north-east.png", "world-map-west.png", "world-map-east.png",
                "world-map-south-west.png", "world-map-south.png", "world-map-south-east.png",
                "world-map-x-2-z-2.png"), pieces.subList(0, 10).stream().map(OutputPiece::fileName).toList());
        // Pieces stay whole squares on the grid even past the bounds: this one's z range lies
        // wholly outside them.
        assertEquals(new MapBounds(12_288, 20_479, 12_288, 20_479), pieces.get(24).bounds());
        assertEquals("world-map-x+2-z+2.png", pieces.get(24).fileName());
    }
}
