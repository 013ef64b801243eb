package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInWorld;

/**
 * Chunk 0,0 of a stand-in world, rendered as the job renders it; columns x 0-7 and 8-15 differ.
 */
class SurfaceRendererTest {
    @TempDir
    File folder;

    @Test
    void deeperWaterIsDarker() throws Exception {
        // Water starts at y 62 in the west and at y 44 in the east, so below the surface at 63
        // there are 2 blocks of water over the west sand and 20 over the east.
        BufferedImage tile = render((x, y, z) -> y > 63 ? Material.AIR
                : y >= (x < 8 ? 62 : 44) ? Material.WATER : Material.SAND, false);
        Color shallow = new Color(tile.getRGB(3, 8));
        Color deep = new Color(tile.getRGB(12, 8));
        // Brightness is the sum of the channels, so deep water must be more than 60 below shallow
        // water and still bluer than it is red.
        assertTrue(brightness(deep) + 60 < brightness(shallow), shallow + " " + deep);
        assertTrue(deep.getBlue() > deep.getRed(), deep.toString());
    }

    @Test
    void snowCoversTheGroundWhite() throws Exception {
        // Both halves have grass at y 64, and only the east half has a snow block on it at y 65.
        BufferedImage tile = render((x, y, z) -> y < 64 ? Material.STONE : y == 64 ? Material.GRASS_BLOCK
                : y == 65 && x >= 8 ? Material.SNOW : Material.AIR, false);
        Color grass = new Color(tile.getRGB(3, 8));
        Color snow = new Color(tile.getRGB(12, 8));
        // Grass passes only with green more than 30 above red, and snow only with every channel
        // above 215.
        assertTrue(grass.getGreen() > grass.getRed() + 30, grass.toString());
        assertTrue(Math.min(snow.getRed(), Math.min(snow.getGreen(), snow.getBlue())) > 215, snow.toString());
    }

    @Test
    void contourLinesFollowBandEdgesOnly() throws Exception {
        // With 16-block bands, y 63 and y 64 lie in different bands: a plateau at y 64 fills the
        // quarter from 8,8, so its west and north edges are band edges.
        StandInWorld.Blocks plateau = (x, y, z) -> {
            int ground = x >= 8 && z >= 8 ? 64 : 63;
            return y < ground ? Material.STONE : y == ground ? Material.GRASS_BLOCK : Material.AIR;
        };
        BufferedImage plain = render(plateau, false);
        BufferedImage contoured = render(plateau, true);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // A contour is expected only on a plateau pixel whose west or north neighbour is
                // lower, never on the lower ground at x 7 or z 7.
                boolean edge = (x == 8 && z >= 8) || (z == 8 && x >= 8);
                // Each pixel must differ exactly when it is an edge, so a stray line anywhere else
                // also fails.
                assertEquals(edge, plain.getRGB(x, z) != contoured.getRGB(x, z), x + "," + z);
            }
        }
    }

    @Test
    void eachBlockAndBiomeReachesItsOwnColour() throws Exception {
        // Similar-looking materials must get distinct colours, while red sand and its two
        // sandstones must share one.
        assertNotEquals(BlockPalette.colorFor(Material.SAND), BlockPalette.colorFor(Material.SOUL_SAND));
        assertNotEquals(BlockPalette.colorFor(Material.STONE), BlockPalette.colorFor(Material.BLACKSTONE));
        assertNotEquals(BlockPalette.colorFor(Material.STONE), BlockPalette.colorFor(Material.END_STONE));
        Color redSand = BlockPalette.colorFor(Material.RED_SAND);
        assertEquals(redSand, BlockPalette.colorFor(Material.RED_SANDSTONE));
        assertEquals(redSand, BlockPalette.colorFor(Material.CUT_RED_SANDSTONE));

        MapSettings settings = settings(false);
        // The same gray base must come out differently under each of the two biomes, both for
        // grass and for water.
        assertNotEquals(BiomePalette.applyBiomeTint(Color.GRAY, Material.GRASS_BLOCK, Biome.TAIGA, 64, 63, settings),
                BiomePalette.applyBiomeTint(Color.GRAY, Material.GRASS_BLOCK, Biome.CHERRY_GROVE, 64, 63, settings));
        assertNotEquals(BiomePalette.applyBiomeTint(Color.GRAY, Material.WATER, Biome.WARM_OCEAN, 62, 63, settings),
                BiomePalette.applyBiomeTint(Color.GRAY, Material.WATER, Biome.LUKEWARM_OCEAN, 62, 63, settings));

        // Flowering azalea leaves are leaves on the map, not a flower over the grass.
        assertEquals(render(leaves(Material.OAK_LEAVES), false).getRGB(12, 8),
                render(leaves(Material.FLOWERING_AZALEA_LEAVES), false).getRGB(12, 8));
    }

    private static StandInWorld.Blocks leaves(Material leaves) {
        // Stone up to y 63, grass at 64, and the given leaves at 65 over the east half only.
        return (x, y, z) -> y < 64 ? Material.STONE : y == 64 ? Material.GRASS_BLOCK
                : y == 65 && x >= 8 ? leaves : Material.AIR;
    }

    private BufferedImage render(StandInWorld.Blocks blocks, boolean contours) throws Exception {
        StandInServer server = new StandInServer(folder);
        // The chunk future is joined only after runUntilIdle has run the server's queued work.
        CompletableFuture<Chunk> chunk = server.createWorld("world", 1, blocks).getChunkAtAsync(0, 0, false);
        server.runUntilIdle();
        // The snapshot includes the highest block y and the biomes, but not temperature and
        // rainfall.
        ChunkSnapshot snapshot = chunk.join().getChunkSnapshot(true, true, false);
        return SurfaceRenderer.renderTile(snapshot, -64, 320, 63, settings(contours));
    }

    private static MapSettings settings(boolean contours) {
        // Every other setting is fixed, so tiles rendered with and without contours differ only by
        // that flag.
        return new MapSettings("", ScanMode.AUTO, 0, 0, 8192, 16, 128, 1024, "output", 4096,
                true, 0.42, true, true, true, contours, 16, true, 250);
    }

    /**
     * A plain sum of red, green and blue, ranging from 0 to 765.
     */
    private static int brightness(Color color) {
        return color.getRed() + color.getGreen() + color.getBlue();
    }
}
