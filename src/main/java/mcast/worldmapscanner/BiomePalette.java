/*
 * Shifts a block's base map colour toward a tint that depends on the biome. applyBiomeTint picks a
 * tint family from the material name: grass, leaves other than cherry and pale oak, water, or vine
 * and moss. It gets that family's colour from a helper, which tests substrings of the upper-cased
 * biome key in a fixed order. It then mixes the colour into the base with a weight set for each
 * family. Grass and foliage tints are also greyed slightly high above sea level.
 */
package mcast.worldmapscanner;

import java.awt.Color;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.block.Biome;

public final class BiomePalette {
    private BiomePalette() {
    }

    /**
     * Returns base unchanged when the biomeTint setting is off, the biome is null, or no family
     * matches. Example: base (100, 200, 50) on grass, in a biome no grass rule names and below the
     * altitude cutoff, mixes 55% toward (91, 145, 66) and gives (95, 170, 59).
     */
    public static Color applyBiomeTint(Color base, Material material, Biome biome, int y, int seaLevel, MapSettings settings) {
        if (!settings.biomeTint() || biome == null) {
            return base;
        }

        String materialName = material.name();
        // Weights per family: grass 55%, leaves 45%, water 62%, vines and moss 35%.
        if (material == Material.GRASS_BLOCK || materialName.equals("SHORT_GRASS") || materialName.equals("TALL_GRASS")) {
            return blend(base, grassTint(biome, y, seaLevel), 0.55);
        }
        // Cherry and pale oak leaves match no later branch either, so they keep the untinted base
        // colour.
        if (materialName.contains("LEAVES") && !materialName.contains("CHERRY") && !materialName.contains("PALE_OAK")) {
            return blend(base, foliageTint(biome, y, seaLevel), 0.45);
        }
        if (material == Material.WATER) {
            return blend(base, waterTint(biome), 0.62);
        }
        // Any name containing VINE or MOSS lands here, pale moss included.
        if (materialName.contains("VINE") || materialName.contains("MOSS")) {
            return blend(base, foliageTint(biome, y, seaLevel), 0.35);
        }

        return base;
    }

    /**
     * Branch order matters: DARK_FOREST must be tested before FOREST, and CHERRY_GROVE before GROVE
     * in the taiga branch.
     */
    private static Color grassTint(Biome biome, int y, int seaLevel) {
        String name = biomeName(biome);
        Color tint;
        if (name.contains("SWAMP")) {
            tint = new Color(83, 117, 62);
        } else if (name.contains("JUNGLE")) {
            tint = new Color(61, 143, 54);
        } else if (name.contains("SAVANNA")) {
            tint = new Color(151, 143, 67);
        } else if (name.contains("DESERT")) {
            tint = new Color(176, 167, 91);
        } else if (name.contains("BADLANDS")) {
            tint = new Color(142, 115, 72);
        } else if (name.contains("CHERRY_GROVE")) {
            tint = new Color(92, 139, 80);
        } else if (name.contains("TAIGA") || name.contains("OLD_GROWTH") || name.contains("GROVE")) {
            tint = new Color(79, 128, 82);
        } else if (name.contains("SNOWY") || name.contains("FROZEN") || name.contains("ICE")) {
            tint = new Color(111, 143, 118);
        } else if (name.contains("DARK_FOREST")) {
            tint = new Color(53, 104, 50);
        } else if (name.contains("FOREST")) {
            tint = new Color(69, 132, 58);
        } else if (name.contains("PALE_GARDEN")) {
            tint = new Color(122, 134, 116);
        } else if (name.contains("MEADOW")) {
            tint = new Color(105, 154, 76);
        } else {
            tint = new Color(91, 145, 66);
        }

        // High up, the tint is pulled 18% toward a pale grey-green; with seaLevel 63 this applies
        // from y 119.
        if (y > seaLevel + 55) {
            tint = blend(tint, new Color(146, 156, 132), 0.18);
        }
        return tint;
    }

    private static Color foliageTint(Biome biome, int y, int seaLevel) {
        String name = biomeName(biome);
        Color tint;
        if (name.contains("SWAMP")) {
            tint = new Color(75, 108, 57);
        } else if (name.contains("JUNGLE")) {
            tint = new Color(44, 128, 45);
        } else if (name.contains("SAVANNA")) {
            tint = new Color(124, 127, 62);
        } else if (name.contains("TAIGA") || name.contains("OLD_GROWTH")) {
            tint = new Color(61, 107, 70);
        } else if (name.contains("DARK_FOREST")) {
            tint = new Color(38, 82, 42);
        } else if (name.contains("SNOWY") || name.contains("FROZEN")) {
            tint = new Color(92, 126, 99);
        } else if (name.contains("PALE_GARDEN")) {
            tint = new Color(143, 150, 137);
        } else {
            tint = new Color(58, 120, 50);
        }

        // The fade starts 5 blocks higher than for grass and is weaker: 12% instead of 18%.
        if (y > seaLevel + 60) {
            tint = blend(tint, new Color(124, 136, 118), 0.12);
        }
        return tint;
    }

    private static Color waterTint(Biome biome) {
        String name = biomeName(biome);
        // LUKEWARM_OCEAN is tested before WARM_OCEAN, which would claim it, and COLD_OCEAN before
        // DEEP, so deep lukewarm or deep cold oceans take the temperature colour, not the generic
        // deep one.
        if (name.contains("LUKEWARM_OCEAN")) {
            return new Color(43, 126, 172);
        }
        if (name.contains("WARM_OCEAN")) {
            return new Color(45, 151, 176);
        }
        if (name.contains("COLD_OCEAN") || name.contains("FROZEN_OCEAN")) {
            return new Color(48, 82, 137);
        }
        if (name.contains("DEEP")) {
            return new Color(32, 72, 135);
        }
        if (name.contains("SWAMP") || name.contains("MANGROVE")) {
            return new Color(73, 104, 76);
        }
        if (name.contains("RIVER")) {
            return new Color(45, 101, 164);
        }
        return new Color(47, 95, 166);
    }

    /**
     * Mixes each channel linearly and rounds it: bAmount 0 yields a, 1 yields b. The result keeps
     * a's alpha.
     */
    private static Color blend(Color a, Color b, double bAmount) {
        double aAmount = 1.0 - bAmount;
        return new Color(
                clamp((int) Math.round(a.getRed() * aAmount + b.getRed() * bAmount)),
                clamp((int) Math.round(a.getGreen() * aAmount + b.getGreen() * bAmount)),
                clamp((int) Math.round(a.getBlue() * aAmount + b.getBlue() * bAmount)),
                a.getAlpha()
        );
    }

    /**
     * Matches only the key's path part, upper-cased with Locale.ROOT so the result does not depend
     * on the default locale.
     */
    private static String biomeName(Biome biome) {
        return biome.getKey().getKey().toUpperCase(Locale.ROOT);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
