// Stand-in for a Paper server's world (not Paper): a square of stored chunks over a block function.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Snowable;
import org.bukkit.block.data.type.Snow;

/**
 * An overworld whose stored chunks are the square of chunksPerSide chunks around chunk 0,0. Its
 * region files hold only the location header, which is all that the plug-in reads of them.
 */
public final class StandInWorld implements World {
    /** The block at a world position, above the world's min height and below its max height. */
    public interface Blocks {
        Material at(int x, int y, int z);
    }

    /** The stand-in's own terrain: hills around sea level, water, shores, grass and snow. */
    public static final Blocks TERRAIN = StandInWorld::terrain;

    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;
    static final int SEA_LEVEL = 63;
    private static final int SNOW_LINE = 84;

    private final String name;
    private final File folder;
    private final Blocks blocks;
    private final Executor mainThread;
    private final int minChunk;
    private final int maxChunk;
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    StandInWorld(String name, File folder, int chunksPerSide, Blocks blocks, Executor mainThread) throws IOException {
        this.name = name;
        this.folder = folder;
        this.blocks = blocks;
        this.mainThread = mainThread;
        this.minChunk = -(chunksPerSide / 2);
        this.maxChunk = minChunk + chunksPerSide - 1;
        writeRegionFiles();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        // Derived from the name, so it is the same on every run, unlike a server, which keeps a
        // world's UID in a file in the world folder.
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public Environment getEnvironment() {
        return Environment.NORMAL;
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public int getSeaLevel() {
        return SEA_LEVEL;
    }

    @Override
    public File getWorldFolder() {
        return folder;
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(key(x, z));
    }

    /** Completes on the main thread, as a server does; a chunk that is not stored gives null. */
    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The generate flag is ignored: a chunk outside the stored square gives null even when
        // generate is true, where a server would generate it.
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        mainThread.execute(() -> {
            if (!isStored(x, z)) {
                future.complete(null);
                return;
            }
            loaded.add(key(x, z));
            future.complete(new StandInChunk(x, z));
        });
        return future;
    }

    @Override
    public boolean unloadChunk(int x, int z, boolean save) {
        // The save flag is ignored and nothing is written, unlike a server, which saves the chunk
        // when save is true.
        return loaded.remove(key(x, z));
    }

    private boolean isStored(int x, int z) {
        return x >= minChunk && x <= maxChunk && z >= minChunk && z <= maxChunk;
    }

    /**
     * Each stored chunk gets a non-zero offset and sector count in its region's location header;
     * the timestamp table follows as zeros.
     */
    private void writeRegionFiles() throws IOException {
        File regionFolder = new File(folder, "region");
        Files.createDirectories(regionFolder.toPath());
        for (int regionZ = Math.floorDiv(minChunk, 32); regionZ <= Math.floorDiv(maxChunk, 32); regionZ++) {
            for (int regionX = Math.floorDiv(minChunk, 32); regionX <= Math.floorDiv(maxChunk, 32); regionX++) {
                byte[] header = new byte[8192];
                for (int localZ = 0; localZ < 32; localZ++) {
                    for (int localX = 0; localX < 32; localX++) {
                        if (!isStored(regionX * 32 + localX, regionZ * 32 + localZ)) continue;
                        int entry = localX + localZ * 32;
                        int offset = 2 + entry;
                        header[4 * entry] = (byte) (offset >> 16);
                        header[4 * entry + 1] = (byte) (offset >> 8);
                        header[4 * entry + 2] = (byte) offset;
                        header[4 * entry + 3] = 1;
                    }
                }
                Files.write(new File(regionFolder, "r." + regionX + "." + regionZ + ".mca").toPath(), header);
            }
        }
    }

    private static Material terrain(int x, int y, int z) {
        int ground = groundHeight(x, z);
        int scatter = Math.floorMod(x * 73_856_093 ^ z * 19_349_663, 89);
        if (y <= ground) {
            if (y < ground) return Material.STONE;
            return ground <= SEA_LEVEL + 1 ? Material.SAND : Material.GRASS_BLOCK;
        }
        if (y <= SEA_LEVEL) return Material.WATER;
        boolean dryGrass = ground > SEA_LEVEL + 1 && ground < SNOW_LINE;
        if (y == ground + 1 && ground >= SNOW_LINE) return Material.SNOW;
        if (y == ground + 1 && dryGrass && scatter == 0) return Material.POPPY;
        if (y <= ground + 2 && dryGrass && scatter == 1) return Material.OAK_LEAVES;
        return Material.AIR;
    }

    private static int groundHeight(int x, int z) {
        return SEA_LEVEL + 1 + (int) Math.round(14 * Math.sin(x / 24.0) * Math.cos(z / 31.0)
                + 9 * Math.sin((x + 2 * z) / 53.0) + 4 * Math.cos((x - z) / 9.0));
    }

    private static long key(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    /** A loaded chunk; the blocks never change, so it is its own snapshot. */
    private final class StandInChunk implements Chunk, ChunkSnapshot {
        private final int chunkX;
        private final int chunkZ;

        StandInChunk(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        @Override
        public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome,
                boolean includeBiomeTempRain) {
            // Returns the chunk itself, unlike a server, which returns a separate copy.
            return this;
        }

        @Override
        public Material getBlockType(int x, int y, int z) {
            if (y < MIN_HEIGHT || y >= MAX_HEIGHT) return Material.AIR;
            return blocks.at(chunkX * 16 + x, y, chunkZ * 16 + z);
        }

        @Override
        public int getHighestBlockYAt(int x, int z) {
            int y = MAX_HEIGHT - 1;
            while (y >= MIN_HEIGHT && getBlockType(x, y, z).isAir()) y--;
            return y;
        }

        /** Snow has layers; grass under snow is snowy; other blocks carry no data. */
        @Override
        public BlockData getBlockData(int x, int y, int z) {
            Material material = getBlockType(x, y, z);
            if (material == Material.SNOW) {
                int layers = 1 + Math.floorMod(x * 3 + z * 5 + y, 8);
                return new SnowLayers(layers);
            }
            if (material == Material.GRASS_BLOCK) {
                return new Grass(getBlockType(x, y + 1, z) == Material.SNOW);
            }
            return () -> null;
        }

        /** By the height of the column's ground, the highest block that is neither air nor water. */
        @Override
        public Biome getBiome(int x, int y, int z) {
            int ground = getHighestBlockYAt(x, z);
            while (ground >= MIN_HEIGHT && getBlockType(x, ground, z) == Material.WATER) ground--;
            if (ground < SEA_LEVEL - 3) return Biome.OCEAN;
            if (ground <= SEA_LEVEL + 1) return Biome.BEACH;
            return ground < SNOW_LINE ? Biome.PLAINS : Biome.SNOWY_SLOPES;
        }
    }

    private record SnowLayers(int getLayers) implements Snow {
        @Override
        public int getMaximumLayers() {
            return 8;
        }

        @Override
        public Color getMapColor() {
            return null;
        }
    }

    private record Grass(boolean isSnowy) implements Snowable {
        @Override
        public Color getMapColor() {
            return null;
        }
    }
}
