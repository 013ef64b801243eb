/*
 * Renders one chunk snapshot into a 16 by 16 ARGB image, one pixel per block column. A first pass
 * scans each column downward to the first surface block. It builds that block's base color from
 * the native map color or the palette, then applies biome tint, snow cover and water depth in
 * turn. A second pass reads neighbouring heights from the finished grid to add shading, decoration
 * blending and contour lines, so every column must be found before any pixel is drawn. Columns
 * with no surface are skipped and stay transparent.
 */
package mcast.worldmapscanner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Locale;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Snowable;
import org.bukkit.block.data.type.Snow;

public final class SurfaceRenderer {
    private SurfaceRenderer() {
    }

    public static BufferedImage renderTile(
            ChunkSnapshot snapshot,
            int minHeight,
            int maxHeight,
            int seaLevel,
            MapSettings settings
    ) {
        // Indexed [x][z]; the whole grid is filled first because shading and contours read
        // neighbouring columns.
        SurfacePixel[][] pixels = new SurfacePixel[16][16];
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                pixels[x][z] = findSurface(snapshot, x, z, minHeight, maxHeight, seaLevel, settings);
            }
        }

        // A new TYPE_INT_ARGB image starts fully transparent, so skipped columns stay clear.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                SurfacePixel pixel = pixels[x][z];
                if (!pixel.present()) {
                    continue;
                }

                // Order matters: shading scales the base color, decoration is blended onto the
                // shaded result, and contour darkening is applied last.
                Color color = applyShading(pixel, pixels, x, z, seaLevel, settings);
                color = applyDecorationDetail(color, pixel, settings);
                color = applyContour(color, pixel, pixels, x, z, settings);
                image.setRGB(x, z, color.getRGB());
            }
        }
        return image;
    }

    private static SurfacePixel findSurface(
            ChunkSnapshot snapshot,
            int x,
            int z,
            int minHeight,
            int maxHeight,
            int seaLevel,
            MapSettings settings
    ) {
        // Starts 4 blocks above the reported highest block, capped at maxHeight - 1: a highest
        // block of 70 starts at 74, and 318 with maxHeight 320 starts at 319.
        int scanFrom = Math.min(maxHeight - 1, snapshot.getHighestBlockYAt(x, z) + 4);
        Material decorationMaterial = null;
        Color decorationColor = null;
        for (int y = scanFrom; y >= minHeight; y--) {
            Material material = snapshot.getBlockType(x, y, z);
            if (material.isAir()) {
                continue;
            }

            String name = material.name().toUpperCase(Locale.ROOT);
            // Surface materials whose names match a decoration pattern, such as
            // FLOWERING_AZALEA_LEAVES, are not skipped.
            if (isIgnoredDecoration(name) && !isSurfaceMaterial(material)) {
                // Only the topmost decoration that passes isVisualDecoration is kept, since the
                // material is recorded only while it is still null.
                if (decorationMaterial == null && isVisualDecoration(name)) {
                    decorationMaterial = material;
                    decorationColor = BlockPalette.detailColorFor(material);
                }
                continue;
            }
            if (!isSurfaceMaterial(material)) {
                continue;
            }

            BlockData blockData = snapshot.getBlockData(x, y, z);
            Biome biome = biomeAt(snapshot, x, y, z, settings);
            // Depth is computed only when depth shading is on; otherwise it stays 0, which also
            // turns off the later depth tint.
            int waterDepth = material == Material.WATER && settings.waterDepthShading()
                    ? waterDepth(snapshot, x, y, z, minHeight)
                    : 0;
            // Color is built in a fixed order: native or palette color, biome tint, snow cover,
            // then water depth.
            Color color = nativeMapColor(blockData, material);
            color = BiomePalette.applyBiomeTint(color, material, biome, y, seaLevel, settings);
            color = applySnowCover(color, blockData);
            color = applyWaterDepth(color, material, waterDepth, settings);
            return new SurfacePixel(material, biome, y, waterDepth, decorationMaterial, decorationColor, color);
        }

        // An empty column reports minHeight and null material and color, so present() is false.
        return new SurfacePixel(null, null, minHeight, 0, null, null, null);
    }

    private static Color applyShading(
            SurfacePixel pixel,
            SurfacePixel[][] pixels,
            int x,
            int z,
            int seaLevel,
            MapSettings settings
    ) {
        if (!settings.shadeByHeight()) {
            return pixel.color();
        }

        int y = pixel.y();
        // An out-of-chunk or empty neighbour falls back to this pixel's own height, so it adds no
        // slope; edge pixels see a flat border.
        int west = sampleHeight(pixels, x - 1, z, y);
        int east = sampleHeight(pixels, x + 1, z, y);
        int north = sampleHeight(pixels, x, z - 1, y);
        int south = sampleHeight(pixels, x, z + 1, y);
        int northWest = sampleHeight(pixels, x - 1, z - 1, y);
        int southEast = sampleHeight(pixels, x + 1, z + 1, y);
        // Example with strength 1: west 66, east 64, north 65, south 65, northWest 66, southEast
        // 64 gives (2 + 0 + 1.3) * 0.024 = 0.0792; at y 65 the elevation term is 0, and with sea
        // level 63 the altitude term is 0.0048, so shade is about 1.084.
        double directionalShade = ((west - east) + (north - south) + ((northWest - southEast) * 0.65)) * 0.024;
        double elevationShade = (y - ((west + east + north + south) / 4.0)) * 0.03;
        double altitudeShade = (y - seaLevel) * 0.0024;
        // Fluids keep only a small fraction of each term, so their surfaces stay nearly flat in
        // tone.
        if (pixel.material() == Material.WATER || pixel.material() == Material.LAVA) {
            directionalShade *= 0.18;
            elevationShade *= 0.12;
            altitudeShade *= 0.24;
        }

        double shade = 1.0 + ((directionalShade + elevationShade + altitudeShade) * settings.shadeStrength());
        // The multiplier is held between 0.62 and 1.30 whatever the terrain does.
        Color shaded = adjustBrightness(pixel.color(), Math.max(0.62, Math.min(1.30, shade)));
        if (pixel.material() == Material.WATER && pixel.waterDepth() > 0) {
            // Shallow water gets a light-blue lift that fades with depth: depth 3 gives 0.75 *
            // 0.10 = 0.075, and depth 12 or more gives 0.
            double depthStrength = Math.max(0.0, Math.min(1.0, 1.0 - (pixel.waterDepth() / 12.0)));
            shaded = blend(shaded, new Color(0x7f, 0xb8, 0xcc), depthStrength * 0.10);
        }
        return shaded;
    }

    private static Color applyDecorationDetail(Color base, SurfacePixel pixel, MapSettings settings) {
        if (!settings.surfaceDetails()) {
            return base;
        }
        Color result = base;
        // decorationColor is only set together with decorationMaterial, so the name lookup always
        // has a material; flowers blend at 0.34, other decorations at 0.18.
        if (pixel.decorationColor() != null) {
            String decorationName = pixel.decorationMaterial().name();
            double strength = isFlowerName(decorationName) ? 0.34 : 0.18;
            result = blend(result, pixel.decorationColor(), strength);
        }
        return result;
    }

    private static Color nativeMapColor(BlockData blockData, Material material) {
        try {
            // Falls back to the palette when the map color is null or reading it throws any
            // RuntimeException.
            org.bukkit.Color mapColor = blockData.getMapColor();
            if (mapColor != null) {
                return new Color(mapColor.getRed(), mapColor.getGreen(), mapColor.getBlue());
            }
        } catch (RuntimeException ignored) {
            // Fall back to the block palette when the map color can't be read.
        }
        return BlockPalette.colorFor(material);
    }

    private static Color applyContour(
            Color color,
            SurfacePixel pixel,
            SurfacePixel[][] pixels,
            int x,
            int z,
            MapSettings settings
    ) {
        // Fluids never get contour lines.
        if (!settings.contourLines() || pixel.material() == Material.WATER || pixel.material() == Material.LAVA) {
            return color;
        }

        int interval = settings.contourStepBlocks();
        // floorDiv keeps bands consistent below zero: with interval 8, y -1 is band -1, not 0.
        // contourStepBlocks must be positive, since floorDiv throws ArithmeticException on zero.
        int localBand = Math.floorDiv(pixel.y(), interval);
        int westBand = Math.floorDiv(sampleHeight(pixels, x - 1, z, pixel.y()), interval);
        int northBand = Math.floorDiv(sampleHeight(pixels, x, z - 1, pixel.y()), interval);
        // Only west and north neighbours are compared, so each band boundary is darkened on one
        // side only, and chunk-edge neighbours fall back to the own height and draw no line.
        boolean contour = westBand != localBand || northBand != localBand;
        return contour ? blend(color, Color.BLACK, 0.20) : color;
    }

    /**
     * Names containing LEAVES or SNOW count as surface even when they also match a decoration
     * pattern.
     */
    private static boolean isSurfaceMaterial(Material material) {
        if (material.isAir()) {
            return false;
        }
        String name = material.name().toUpperCase(Locale.ROOT);
        return material == Material.WATER
                || material == Material.LAVA
                || material == Material.GRASS_BLOCK
                || name.contains("LEAVES")
                || name.contains("SNOW")
                || !isIgnoredDecoration(name);
    }

    /**
     * Returns null when tinting is off or the snapshot throws IllegalStateException for biome
     * data, and that null is passed on to BiomePalette.
     */
    private static Biome biomeAt(ChunkSnapshot snapshot, int x, int y, int z, MapSettings settings) {
        if (!settings.biomeTint()) {
            return null;
        }
        try {
            return snapshot.getBiome(x, y, z);
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Counts the contiguous water column downward, including the surface block, so a water surface
     * gets at least 1.
     */
    private static int waterDepth(ChunkSnapshot snapshot, int x, int waterY, int z, int minHeight) {
        int depth = 0;
        for (int y = waterY; y >= minHeight; y--) {
            if (snapshot.getBlockType(x, y, z) != Material.WATER) {
                break;
            }
            depth++;
        }
        return depth;
    }

    private static Color applyWaterDepth(Color color, Material material, int waterDepth, MapSettings settings) {
        if (material != Material.WATER || waterDepth <= 0 || !settings.waterDepthShading()) {
            return color;
        }

        // The weight toward dark blue is depth / 26, capped at 0.72: depth 13 gives 0.5, and about
        // 19 or more hits the cap.
        double depthStrength = Math.max(0.0, Math.min(0.72, waterDepth / 26.0));
        return blend(color, new Color(0x12, 0x36, 0x70), depthStrength);
    }

    private static Color applySnowCover(Color color, BlockData blockData) {
        if (blockData instanceof Snow snow) {
            // Coverage runs from 0.82 up by layer share: 1 of 8 layers gives 0.8375 and 8 of 8
            // gives 0.96; Math.max guards a zero maximum.
            double coverage = 0.82 + (((double) snow.getLayers() / Math.max(1, snow.getMaximumLayers())) * 0.14);
            return blend(color, new Color(0xf2, 0xf7, 0xf9), coverage);
        }
        // A snowy block that is not a snow layer gets a fixed 0.76 blend toward near-white.
        if (blockData instanceof Snowable snowable && snowable.isSnowy()) {
            return blend(color, new Color(0xf0, 0xf6, 0xf8), 0.76);
        }
        return color;
    }

    /**
     * Returns fallback for coordinates outside the 16 by 16 grid or for empty columns.
     */
    private static int sampleHeight(SurfacePixel[][] pixels, int x, int z, int fallback) {
        if (x < 0 || x >= 16 || z < 0 || z >= 16 || !pixels[x][z].present()) {
            return fallback;
        }
        return pixels[x][z].y();
    }

    /**
     * Mixes exact names with substring tests, and substrings match broadly; for example, POT also
     * matches POTATOES and any other name containing those letters.
     */
    private static boolean isIgnoredDecoration(String name) {
        return name.equals("GRASS")
                || name.equals("SHORT_GRASS")
                || name.equals("TALL_GRASS")
                || name.equals("FERN")
                || name.equals("LARGE_FERN")
                || name.contains("FLOWER")
                || name.contains("TULIP")
                || name.contains("SAPLING")
                || name.contains("SEAGRASS")
                || name.contains("KELP")
                || name.contains("VINE")
                || name.contains("LEAF_LITTER")
                || name.contains("PETALS")
                || name.contains("SPORE_BLOSSOM")
                || name.contains("HANGING_ROOTS")
                || name.equals("CRIMSON_ROOTS")
                || name.equals("WARPED_ROOTS")
                || name.contains("SPROUTS")
                || name.equals("RED_MUSHROOM")
                || name.equals("BROWN_MUSHROOM")
                || name.contains("BUSH")
                || name.contains("TORCH")
                || name.contains("LANTERN")
                || name.contains("CANDLE")
                || name.contains("BANNER")
                || name.contains("SIGN")
                || name.contains("RAIL")
                || name.contains("BUTTON")
                || name.contains("PRESSURE_PLATE")
                || name.contains("TRIPWIRE")
                || name.contains("LADDER")
                || name.contains("LEVER")
                || name.contains("CARPET")
                || name.contains("POT")
                || name.contains("CROP")
                || name.contains("WHEAT")
                || name.contains("CARROTS")
                || name.contains("POTATOES")
                || name.contains("BEETROOTS")
                || name.contains("PITCHER")
                || isFlowerName(name);
    }

    /**
     * Narrows the ignored set to decorations that tint the pixel, excluding functional blocks,
     * saplings, vines and underwater plants.
     */
    private static boolean isVisualDecoration(String name) {
        return isIgnoredDecoration(name)
                && !name.contains("SIGN")
                && !name.contains("BUTTON")
                && !name.contains("PRESSURE_PLATE")
                && !name.contains("TRIPWIRE")
                && !name.contains("LADDER")
                && !name.contains("LEVER")
                && !name.contains("POT")
                && !name.contains("BANNER")
                && !name.contains("SAPLING")
                && !name.contains("VINE")
                && !name.contains("KELP")
                && !name.contains("SEAGRASS");
    }

    /**
     * Used both to widen the ignored set and to choose the stronger decoration blend.
     */
    private static boolean isFlowerName(String name) {
        return name.contains("FLOWER")
                || name.contains("TULIP")
                || name.contains("DANDELION")
                || name.contains("POPPY")
                || name.contains("ORCHID")
                || name.contains("ALLIUM")
                || name.contains("AZURE_BLUET")
                || name.contains("DAISY")
                || name.contains("CORNFLOWER")
                || name.contains("LILY_OF_THE_VALLEY")
                || name.contains("WITHER_ROSE");
    }

    /**
     * Scales each channel, rounds, clamps to 0..255 and keeps the original alpha.
     */
    private static Color adjustBrightness(Color color, double multiplier) {
        return new Color(
                clamp((int) Math.round(color.getRed() * multiplier)),
                clamp((int) Math.round(color.getGreen() * multiplier)),
                clamp((int) Math.round(color.getBlue() * multiplier)),
                color.getAlpha()
        );
    }

    /**
     * Linear mix with the weight clamped to 0..1, keeping the first color's alpha; blending gray
     * 100 toward black at 0.20 gives 80 per channel.
     */
    private static Color blend(Color first, Color second, double secondWeight) {
        double clampedWeight = Math.max(0.0, Math.min(1.0, secondWeight));
        double firstWeight = 1.0 - clampedWeight;
        return new Color(
                clamp((int) Math.round((first.getRed() * firstWeight) + (second.getRed() * clampedWeight))),
                clamp((int) Math.round((first.getGreen() * firstWeight) + (second.getGreen() * clampedWeight))),
                clamp((int) Math.round((first.getBlue() * firstWeight) + (second.getBlue() * clampedWeight))),
                first.getAlpha()
        );
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

}
