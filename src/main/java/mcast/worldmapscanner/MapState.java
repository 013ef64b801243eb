/*
 * Persists an active map job's stage, world, output directory name, area, chunk cursor and
 * timestamps as YAML, so the job can resume. create starts a job at SCANNING, withProgress
 * advances it, save writes it and load reads it back. applyAreaTo pushes the stored world and area
 * onto the current settings. load and save use the same keys.
 */
package mcast.worldmapscanner;

import java.io.File;
import java.io.IOException;
import java.time.Instant;

import org.bukkit.configuration.file.YamlConfiguration;

public record MapState(
        boolean active,
        MapStage stage,
        String worldName,
        String outputDirectoryName,
        ScanMode scanMode,
        int centerX,
        int centerZ,
        int areaSizeBlocks,
        int cursor,
        int totalChunks,
        String startedAt,
        String updatedAt
) {
    public static MapState create(String worldName, String outputDirectoryName, MapSettings settings) {
        String now = Instant.now().toString();
        return new MapState(true, MapStage.SCANNING, worldName, outputDirectoryName, settings.scanMode(),
                settings.centerX(), settings.centerZ(), settings.areaSizeBlocks(), 0, 0, now, now);
    }

    /**
     * Returns null when the file is absent or its active flag is false, so a saved inactive state
     * reads as no job at all.
     */
    public static MapState load(File file) {
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        if (!yaml.getBoolean("active", false)) {
            return null;
        }
        return new MapState(
                true,
                parseStage(yaml.getString("stage", MapStage.PAUSED.name())),
                yaml.getString("world-name", "world"),
                yaml.getString("output-directory-name", "latest"),
                ScanMode.parse(yaml.getString("area.mode", "auto")),
                yaml.getInt("area.center-x", 0),
                yaml.getInt("area.center-z", 0),
                Math.max(16, yaml.getInt("area.size-blocks", 8192)),
                Math.max(0, yaml.getInt("cursor", 0)),
                Math.max(0, yaml.getInt("total-chunks", 0)),
                yaml.getString("started-at", Instant.now().toString()),
                yaml.getString("updated-at", "")
        );
    }

    public MapState withProgress(MapStage newStage, int newCursor, int newTotalChunks) {
        // Negative values are raised to 0, startedAt is kept, and updatedAt is stamped with the
        // current time.
        return new MapState(true, newStage, worldName, outputDirectoryName, scanMode, centerX, centerZ,
                areaSizeBlocks, Math.max(0, newCursor), Math.max(0, newTotalChunks), startedAt, Instant.now().toString());
    }

    public MapSettings applyAreaTo(MapSettings settings) {
        return settings.withWorldName(worldName).withArea(scanMode, centerX, centerZ, areaSizeBlocks);
    }

    public void save(File file) throws IOException {
        File parent = file.getParentFile();
        // isDirectory is checked again after a failed mkdirs, in case the directory appeared in
        // between.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Could not create " + parent.getPath());
        }
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("active", active);
        yaml.set("stage", stage.name());
        yaml.set("world-name", worldName);
        yaml.set("output-directory-name", outputDirectoryName);
        yaml.set("area.mode", scanMode.configValue());
        yaml.set("area.center-x", centerX);
        yaml.set("area.center-z", centerZ);
        yaml.set("area.size-blocks", areaSizeBlocks);
        yaml.set("cursor", cursor);
        yaml.set("total-chunks", totalChunks);
        yaml.set("started-at", startedAt);
        // A blank or null updatedAt, as load can produce, is replaced with the save time.
        yaml.set("updated-at", updatedAt == null || updatedAt.isBlank() ? Instant.now().toString() : updatedAt);
        yaml.save(file);
    }

    private static MapStage parseStage(String value) {
        try {
            return MapStage.valueOf(value);
        } catch (IllegalArgumentException exception) {
            return MapStage.PAUSED;
        }
    }
}
