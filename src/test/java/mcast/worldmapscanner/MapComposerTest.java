/*
 * Tests MapComposer on tiles and sectors written through ImageFiles with one shared SETTINGS.
 * composeSector places each listed chunk's 16-pixel tile into a sector image at its offset from
 * the sector origin. When none of its chunks has a tile, it writes an empty marker instead.
 * composeOutputs reads the sector images into the final map and a shrunk web copy, then deletes
 * the working run folder. filled makes the opaque single-colour squares the assertions look for.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapComposerTest {
    private static final MapSettings SETTINGS = new MapSettings("", ScanMode.AUTO, 0, 0, 8192, 16, 128, 256,
            "output", 512, true, 0.42, true, true, true, false, 16, true, 250);

    @TempDir
    File folder;

    @Test
    void sectorMergePlacesEachTileAtItsChunk() throws IOException {
        File tiles = new File(folder, "tiles");
        File sectors = new File(folder, "sectors");
        // Sector -1,-1 of 16 by 16 chunks starts at chunk -16,-16.
        ImageFiles.writePngAtomically(filled(16, Color.RED), TilePaths.tileFile(tiles, new ChunkCoord(-16, -16)));
        // Chunk -13,-14 is 3 chunks east and 2 south of the origin -16,-16, so its tile lands at
        // pixels 48..63 by 32..47.
        ImageFiles.writePngAtomically(filled(16, Color.BLUE), TilePaths.tileFile(tiles, new ChunkCoord(-13, -14)));
        // Chunk -1,-1 is listed but has no tile, so the sector counts as written from only two of
        // its three chunks.
        SectorState sector = new SectorState(new SectorCoord(-1, -1),
                List.of(new ChunkCoord(-16, -16), new ChunkCoord(-13, -14), new ChunkCoord(-1, -1)));

        SectorComposeResult result = MapComposer.composeSector(sectors, tiles, sector, SETTINGS);
        // Its two flags are the reverse of those in the no-tile test below, where a marker
        // replaces the image.
        assertEquals(new SectorComposeResult(1, false, true), result);
        BufferedImage image = ImageIO.read(SectorPaths.sectorFile(sectors, sector.coord()));
        assertEquals(256, image.getWidth());
        // Pixel 15,15 is the last pixel of the red tile in the sector's corner.
        assertEquals(Color.RED.getRGB(), image.getRGB(15, 15));
        assertEquals(Color.BLUE.getRGB(), image.getRGB(48, 32));
        // Pixel 16,16 lies in chunk -15,-15, which has no tile, so its alpha byte stays 0.
        assertEquals(0, image.getRGB(16, 16) >>> 24);
    }

    @Test
    void aSectorWithNoTileGetsTheEmptyMarker() throws IOException {
        File sectors = new File(folder, "sectors");
        // Sector 2,0 begins at chunk 32,0, which is 2 times 16; the tiles folder does not even
        // exist.
        SectorState sector = new SectorState(new SectorCoord(2, 0), List.of(new ChunkCoord(32, 0)));

        assertEquals(new SectorComposeResult(1, true, false),
                MapComposer.composeSector(sectors, new File(folder, "tiles"), sector, SETTINGS));
        assertTrue(SectorPaths.emptySectorMarkerFile(sectors, sector.coord()).isFile());
        assertFalse(SectorPaths.sectorFile(sectors, sector.coord()).exists());
    }

    @Test
    void finalCompositionPublishesTheMapAndAShrunkWebCopy() throws IOException {
        File output = new File(folder, "output");
        // The working run lives inside output, and the assertions below require composeOutputs to
        // remove it.
        File run = new File(output, ".working-world-20240303-140509");
        File sectors = new File(run, ".working/sectors");
        ImageFiles.writePngAtomically(filled(256, Color.RED), SectorPaths.sectorFile(sectors, new SectorCoord(0, 0)));
        // Chunks 0,0 and 63,63 give blocks 0..1023 on each axis, which is 64 chunks of 16, so the
        // map is 1024 pixels wide while only sector 0,0 has an image.
        List<ChunkCoord> chunks = List.of(new ChunkCoord(0, 0), new ChunkCoord(63, 63));
        MapBounds bounds = MapBounds.fromChunks(chunks);
        MapScanResult scan = new MapScanResult("world", new File(folder, "region"), chunks, chunks, bounds, bounds, 1);

        ComposeResult result = MapComposer.composeOutputs(run, sectors, scan, SETTINGS);
        // A 1024-block map fits in one piece.
        assertEquals(1, result.writtenPieces());
        assertFalse(run.exists());
        BufferedImage map = ImageIO.read(new File(output, "world-map.png"));
        assertEquals(1024, map.getWidth());
        assertEquals(Color.RED.getRGB(), map.getRGB(255, 255));
        // Pixel 256,256 is outside the only sector image, so it stays transparent.
        assertEquals(0, map.getRGB(256, 256) >>> 24);
        BufferedImage web = ImageIO.read(result.webCopy());
        // The web copy is half the map's width, so the 256-pixel red sector covers only pixels
        // 0..127 in it.
        assertEquals(512, web.getWidth());
        assertEquals(Color.RED.getRGB(), web.getRGB(127, 127));
        assertEquals(0, web.getRGB(128, 128) >>> 24);
    }

    private static BufferedImage filled(int size, Color color) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, size, size);
        graphics.dispose();
        return image;
    }
}
