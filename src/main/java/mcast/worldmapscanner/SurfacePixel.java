/*
 * Holds the surface found for one map column, with its height, water depth and decoration overlay.
 */
package mcast.worldmapscanner;

import java.awt.Color;

import org.bukkit.Material;
import org.bukkit.block.Biome;

public record SurfacePixel(
        Material material,
        Biome biome,
        int y,
        int waterDepth,
        Material decorationMaterial,
        Color decorationColor,
        Color color
) {
    /**
     * False marks a column with no surface, which the renderer leaves blank.
     */
    public boolean present() {
        return material != null && color != null;
    }
}
