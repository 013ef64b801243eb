/*
 * Starts the plugin: it writes the default config, upgrades a config older than version 2,
 * rewrites the README files, creates the WorldMapJob and restores its saved state, then registers
 * one command object as both executor and tab completer. Migration runs before the job is created.
 * loadSettings rereads config.yml from disk on every call, so edits to the file take effect.
 * onDisable shuts the job down.
 */
package mcast.worldmapscanner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class McastWorldMapScannerPlugin extends JavaPlugin {
    private WorldMapJob worldMapJob;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        migrateLegacyConfig();
        // The true flag overwrites both README files on every enable, so local edits to them are
        // lost.
        saveResource("README_Mcast-WorldMapScanner.txt", true);
        saveResource("README_Mcast-WorldMapScanner_cs.txt", true);

        worldMapJob = new WorldMapJob(this);
        worldMapJob.loadSavedState();

        McastWorldMapScannerCommand executor = new McastWorldMapScannerCommand(worldMapJob);
        PluginCommand command = getCommand("worldmapscanner");
        // getCommand returns null when the command is not declared in plugin.yml, and enabling
        // fails loudly here.
        if (command == null) {
            throw new IllegalStateException("Command 'worldmapscanner' is missing from plugin.yml");
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        getLogger().info("Mcast-WorldMapScanner " + getPluginMeta().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // Guarded because onEnable may have thrown before the job was assigned.
        if (worldMapJob != null) worldMapJob.shutdown();
    }

    public MapSettings loadSettings() {
        // reloadConfig drops any in-memory config changes that were never saved.
        reloadConfig();
        return MapSettings.fromConfig(this);
    }

    private void migrateLegacyConfig() {
        reloadConfig();
        FileConfiguration old = getConfig();
        // A config without config-version reads as 0 and is migrated; version 2 or higher is left
        // untouched.
        if (old.getInt("config-version", 0) >= 2) return;

        // The old values are captured before saveResource below overwrites config.yml.
        LegacySettings legacy = LegacySettings.capture(old);
        File configFile = new File(getDataFolder(), "config.yml");
        File backupFile = new File(getDataFolder(), "config-before-2.0.0.yml");

        try {
            // The backup is made only once; an existing backup file is never replaced.
            if (configFile.isFile() && !backupFile.exists()) {
                Files.copy(configFile.toPath(), backupFile.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException exception) {
            // A failed backup is only logged, and the migration still goes ahead.
            getLogger().warning("Could not back up the old config: " + exception.getMessage());
        }

        // The bundled template overwrites the file and is reloaded, so that the captured legacy
        // values are laid on top of the new layout.
        saveResource("config.yml", true);
        reloadConfig();
        legacy.apply(getConfig());
        getConfig().set("config-version", 2);
        saveConfig();
        getLogger().info("Migrated the 1.x config to the clean 2.0 format. Backup: " + backupFile.getName());
    }

    /**
     * Two keys are renamed on the way across: preview-max-size becomes web-copy-max-size and
     * unload-chunks-after-render becomes unload-plugin-loaded-chunks; the rest keep their names.
     */
    private record LegacySettings(
            String worldName,
            String outputFolder,
            int sectorSize,
            int webSize,
            boolean shade,
            double shadeStrength,
            boolean biomeTint,
            boolean waterDepth,
            boolean surfaceDetails,
            boolean contours,
            int contourStep,
            boolean unloadChunks,
            int progressLog
    ) {
        static LegacySettings capture(FileConfiguration config) {
            // These defaults apply whenever a key is missing from the old file.
            return new LegacySettings(
                    config.getString("world-name", ""),
                    config.getString("output-folder", "output"),
                    config.getInt("sector-size-blocks", 1024),
                    config.getInt("preview-max-size", 4096),
                    config.getBoolean("shade-by-height", true),
                    config.getDouble("shade-strength", 0.42D),
                    config.getBoolean("biome-tint", true),
                    config.getBoolean("water-depth-shading", true),
                    config.getBoolean("surface-details", true),
                    config.getBoolean("contour-lines", false),
                    config.getInt("contour-step-blocks", 16),
                    config.getBoolean("unload-chunks-after-render", true),
                    config.getInt("log-progress-every-chunks", 250)
            );
        }

        void apply(FileConfiguration config) {
            config.set("world-name", worldName);
            config.set("output-folder", outputFolder);
            config.set("sector-size-blocks", sectorSize);
            config.set("web-copy-max-size", webSize);
            config.set("shade-by-height", shade);
            config.set("shade-strength", shadeStrength);
            config.set("biome-tint", biomeTint);
            config.set("water-depth-shading", waterDepth);
            config.set("surface-details", surfaceDetails);
            config.set("contour-lines", contours);
            config.set("contour-step-blocks", contourStep);
            config.set("unload-plugin-loaded-chunks", unloadChunks);
            config.set("log-progress-every-chunks", progressLog);
        }
    }
}
