/*
 * Holds the map job's settings as an immutable record, read from the plugin config with defaults
 * and range limits by fromConfig. The with methods return changed copies through copy. copy keeps
 * every rendering option and re-derives the resume rollback, so it never falls below twice the
 * speed.
 */
package mcast.worldmapscanner;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public record MapSettings(
        String worldName,
        ScanMode scanMode,
        int centerX,
        int centerZ,
        int areaSizeBlocks,
        int speed,
        int rollbackChunksOnResume,
        int sectorSizeBlocks,
        String outputFolder,
        int webCopyMaxSize,
        boolean shadeByHeight,
        double shadeStrength,
        boolean biomeTint,
        boolean waterDepthShading,
        boolean surfaceDetails,
        boolean contourLines,
        int contourStepBlocks,
        boolean unloadPluginLoadedChunks,
        int logProgressEveryChunks
) {
    public static MapSettings fromConfig(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        int speed = clamp(config.getInt("speed", 16), 1, 64);
        // The sector size is clamped to 256 to 2048, then rounded down to a power of two, so 1500
        // becomes 1024. This keeps the size a power-of-two multiple of the 16-pixel tiles, which
        // MapComposer's progressive merge requires.
        int sectorSize = powerOfTwoFloor(clamp(config.getInt("sector-size-blocks", 1024), 256, 2048));
        return new MapSettings(
                blankToDefault(config.getString("world-name", ""), ""),
                ScanMode.parse(config.getString("area.mode", "auto")),
                config.getInt("area.center-x", 0),
                config.getInt("area.center-z", 0),
                clamp(config.getInt("area.size-blocks", 8192), 16, 16_777_216),
                speed,
                Math.max(speed * 2, config.getInt("rollback-chunks-on-resume", 128)),
                sectorSize,
                blankToDefault(config.getString("output-folder", "output"), "output"),
                clamp(config.getInt("web-copy-max-size", 4096), 512, 8192),
                config.getBoolean("shade-by-height", true),
                clamp(config.getDouble("shade-strength", 0.42D), 0.0D, 1.0D),
                config.getBoolean("biome-tint", true),
                config.getBoolean("water-depth-shading", true),
                config.getBoolean("surface-details", true),
                config.getBoolean("contour-lines", false),
                Math.max(2, config.getInt("contour-step-blocks", 16)),
                config.getBoolean("unload-plugin-loaded-chunks", true),
                Math.max(1, config.getInt("log-progress-every-chunks", 250))
        );
    }

    public MapBounds manualBounds() {
        // The square is built from the stored center and size, whatever scanMode holds.
        return MapBounds.square(centerX, centerZ, areaSizeBlocks);
    }

    public MapSettings withWorldName(String value) {
        return copy(value, scanMode, centerX, centerZ, areaSizeBlocks, speed);
    }

    public MapSettings withArea(ScanMode mode, int newCenterX, int newCenterZ, int newSize) {
        return copy(worldName, mode, newCenterX, newCenterZ, clamp(newSize, 16, 16_777_216), speed);
    }

    public MapSettings withSpeed(int newSpeed) {
        return copy(worldName, scanMode, centerX, centerZ, areaSizeBlocks, clamp(newSpeed, 1, 64));
    }

    private MapSettings copy(String newWorldName, ScanMode mode, int newCenterX, int newCenterZ, int newSize, int newSpeed) {
        // Rollback takes the larger of the current value and twice the new speed, so repeated
        // copies can raise it but never lower it.
        return new MapSettings(newWorldName, mode, newCenterX, newCenterZ, newSize, newSpeed,
                Math.max(rollbackChunksOnResume, newSpeed * 2), sectorSizeBlocks, outputFolder, webCopyMaxSize,
                shadeByHeight, shadeStrength, biomeTint, waterDepthShading, surfaceDetails, contourLines,
                contourStepBlocks, unloadPluginLoadedChunks, logProgressEveryChunks);
    }

    private static int powerOfTwoFloor(int value) {
        // highestOneBit keeps only the top set bit, so 2047 becomes 1024; the max with 256 keeps
        // small inputs at 256.
        return Integer.highestOneBit(Math.max(256, value));
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String blankToDefault(String value, String fallback) {
        // Null or whitespace-only values fall back; any other value is trimmed.
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
