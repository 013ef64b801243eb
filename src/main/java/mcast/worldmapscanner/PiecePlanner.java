/*
 * Splits the output area into map images no larger than 8192 blocks a side. An area that fits
 * becomes a single world-map.png with the area's own bounds. A larger area gets a square grid of
 * 8192-block tiles around a central tile at the given center, listed ring by ring outward from
 * that tile. Each tile is flagged empty when no chunk in the list intersects it.
 */
package mcast.worldmapscanner;

import java.util.ArrayList;
import java.util.List;

public final class PiecePlanner {
    public static final int MAX_PIECE_SIZE = 8192;

    private PiecePlanner() {
    }

    public static List<OutputPiece> plan(MapBounds bounds, List<ChunkCoord> chunks, int centerX, int centerZ) {
        if (bounds.width() <= MAX_PIECE_SIZE && bounds.height() <= MAX_PIECE_SIZE) {
            return List.of(new OutputPiece(0, 0, 0, bounds, "world-map.png", chunks.isEmpty()));
        }

        MapBounds central = MapBounds.square(centerX, centerZ, MAX_PIECE_SIZE);
        int radius = requiredRadius(bounds, central);
        // For example, radius 2 gives side 5, so the list is sized for 25 tiles.
        int side = Math.addExact(Math.multiplyExact(radius, 2), 1);
        List<OutputPiece> pieces = new ArrayList<>(Math.multiplyExact(side, side));
        pieces.add(piece(0, 0, 0, central, chunks));

        int index = 1;
        for (int ring = 1; ring <= radius; ring++) {
            for (int gridZ = -ring; gridZ <= ring; gridZ++) {
                for (int gridX = -ring; gridX <= ring; gridX++) {
                    // Interior cells were already emitted by smaller rings; ring r adds 8r tiles,
                    // for example 8 for ring 1 and 16 for ring 2.
                    if (Math.max(Math.abs(gridX), Math.abs(gridZ)) != ring) continue;
                    MapBounds tileBounds = offset(central, gridX, gridZ);
                    pieces.add(piece(index++, gridZ, gridX, tileBounds, chunks));
                }
            }
        }
        return List.copyOf(pieces);
    }

    private static OutputPiece piece(
            int index,
            int gridZ,
            int gridX,
            MapBounds bounds,
            List<ChunkCoord> chunks
    ) {
        // Every tile tests every chunk, so the cost grows with tiles times chunks.
        boolean empty = chunks.stream().noneMatch(bounds::intersectsChunk);
        return new OutputPiece(index, gridZ, gridX, bounds, fileName(gridX, gridZ), empty);
    }

    private static int requiredRadius(MapBounds bounds, MapBounds central) {
        // Each edge is converted to a grid index relative to the central tile's minimum corner;
        // floorDiv rounds negatives down, so an edge 8193 blocks west gives floorDiv(-8193, 8192)
        // = -2. Using long keeps the subtraction from overflowing.
        long minGridX = Math.floorDiv((long) bounds.minBlockX() - central.minBlockX(), MAX_PIECE_SIZE);
        long maxGridX = Math.floorDiv((long) bounds.maxBlockX() - central.minBlockX(), MAX_PIECE_SIZE);
        long minGridZ = Math.floorDiv((long) bounds.minBlockZ() - central.minBlockZ(), MAX_PIECE_SIZE);
        long maxGridZ = Math.floorDiv((long) bounds.maxBlockZ() - central.minBlockZ(), MAX_PIECE_SIZE);
        long radius = Math.max(Math.max(Math.abs(minGridX), Math.abs(maxGridX)),
                Math.max(Math.abs(minGridZ), Math.abs(maxGridZ)));
        // The radius is at least 1 here, and toIntExact throws if it is too large for an int.
        return Math.max(1, Math.toIntExact(radius));
    }

    private static MapBounds offset(MapBounds central, int gridX, int gridZ) {
        long offsetX = (long) gridX * MAX_PIECE_SIZE;
        long offsetZ = (long) gridZ * MAX_PIECE_SIZE;
        return new MapBounds(
                Math.toIntExact(central.minBlockX() + offsetX),
                Math.toIntExact(central.maxBlockX() + offsetX),
                Math.toIntExact(central.minBlockZ() + offsetZ),
                Math.toIntExact(central.maxBlockZ() + offsetZ)
        );
    }

    private static String fileName(int gridX, int gridZ) {
        // Tiles next to the center get compass names, for example (-1, -1) becomes
        // "world-map-north-west.png". Tiles farther out get signed offsets, for example (2, -1)
        // becomes "world-map-x+2-z-1.png".
        if (gridX == 0 && gridZ == 0) return "world-map.png";
        if (Math.abs(gridX) <= 1 && Math.abs(gridZ) <= 1) {
            String vertical = gridZ < 0 ? "north" : gridZ > 0 ? "south" : "";
            String horizontal = gridX < 0 ? "west" : gridX > 0 ? "east" : "";
            String direction = vertical.isEmpty() ? horizontal : horizontal.isEmpty() ? vertical : vertical + "-" + horizontal;
            return "world-map-" + direction + ".png";
        }
        return String.format("world-map-x%+d-z%+d.png", gridX, gridZ);
    }
}
