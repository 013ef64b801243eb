// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A plug-in's base class. The server calls init with plugin.yml and the data folder before
 * onEnable.
 */
public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private YamlConfiguration description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(YamlConfiguration pluginYml, File folder) {
        description = pluginYml;
        dataFolder = folder;
        logger = Logger.getLogger(pluginYml.getString("name", getClass().getSimpleName()));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginMeta getPluginMeta() {
        return () -> description.getString("version", "");
    }

    /** Returns null for a command that plugin.yml does not declare. */
    public PluginCommand getCommand(String name) {
        if (!description.contains("commands." + name)) {
            return null;
        }
        return commands.computeIfAbsent(name, ignored -> new PluginCommand());
    }

    /** Copies the resource out of the plug-in's classpath; an existing file stays unless replace. */
    public void saveResource(String name, boolean replace) {
        File target = new File(dataFolder, name);
        // Here an existing file is kept silently, whereas Bukkit also keeps it but logs a warning.
        if (target.exists() && !replace) {
            return;
        }
        try (InputStream input = getClass().getClassLoader().getResourceAsStream(name)) {
            if (input == null) {
                throw new IllegalArgumentException("The plug-in has no resource " + name);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + name + ": " + exception.getMessage());
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Unlike Bukkit, this stub does not add the config.yml packed in the plug-in as defaults, so a
     * key missing from the file gives the getter's own default.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.severe("Could not save config.yml: " + exception.getMessage());
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
