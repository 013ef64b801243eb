/*
 * Maps a block material to a fixed map colour by testing its enum name against ordered prefix and
 * substring rules. colorFor serves base terrain: dye-prefixed names first, then a few exact
 * materials, then keyword families, then a fallback chosen by whether the block is solid.
 * detailColorFor covers small features such as flowers, crops, rails and light sources, and hands
 * anything it does not know to colorFor. Because most tests are substring checks, branch order
 * decides which family a name falls into.
 */
package mcast.worldmapscanner;

import java.awt.Color;

import org.bukkit.Material;

public final class BlockPalette {
    private BlockPalette() {
    }

    /**
     * Dyed variants are resolved first; red sand and red sandstone are no dye colour and go on to
     * the SAND branch.
     */
    public static Color colorFor(Material material) {
        String name = material.name();
        Color dyed = name.contains("SAND") ? null : dyedColor(name);
        if (dyed != null) {
            // Dyed terracotta is muted 45% toward a clay brown; RED_TERRACOTTA gives (148, 68,
            // 58). Other dyed names, such as wool or concrete, keep the pure dye colour.
            if (name.contains("TERRACOTTA")) {
                return blend(dyed, new Color(132, 93, 76), 0.45);
            }
            // Powder is lightened 25% toward a sandy tone, so it differs from solid concrete,
            // which keeps the pure dye.
            if (name.contains("CONCRETE_POWDER")) {
                return blend(dyed, new Color(185, 177, 154), 0.25);
            }
            return dyed;
        }

        if (material == Material.GRASS_BLOCK) return new Color(91, 142, 61);
        if (material == Material.WATER) return new Color(48, 96, 174);
        if (material == Material.LAVA) return new Color(232, 92, 24);

        // The cherry, pale oak and pale moss tests come before the generic LEAVES, LOG and PLANKS,
        // and MOSS families, which would otherwise claim those names.
        if (name.contains("CHERRY_LEAVES")) return new Color(216, 151, 172);
        if (name.contains("PALE_OAK_LEAVES")) return new Color(173, 181, 164);
        if (name.contains("PALE_OAK")) return new Color(168, 165, 150);
        if (name.contains("PALE_MOSS")) return new Color(139, 151, 125);
        if (name.contains("LEAVES")) return new Color(67, 116, 47);
        if (name.contains("BAMBOO")) return new Color(178, 154, 79);
        if (name.contains("MANGROVE_ROOTS")) {
            return name.contains("MUDDY") ? new Color(105, 78, 58) : new Color(88, 65, 46);
        }
        // Matching is by substring, so any name containing LOG, WOOD, STEM or HYPHAE takes the
        // bark colour. This test precedes PLANKS.
        if (name.contains("LOG") || name.contains("WOOD") || name.contains("STEM") || name.contains("HYPHAE")) {
            return new Color(118, 84, 49);
        }
        if (name.contains("PLANKS")) return new Color(157, 118, 70);
        if (name.contains("PRISMARINE")) return new Color(88, 158, 145);
        // Soul sand comes before SAND, which would claim it; SANDSTONE is already covered by SAND.
        if (name.contains("SOUL_SAND") || name.contains("SOUL_SOIL")) return new Color(83, 64, 55);
        if (name.contains("SAND") || name.contains("SANDSTONE")) {
            return name.contains("RED") ? new Color(181, 96, 46) : new Color(218, 205, 142);
        }
        if (name.contains("SNOW")) return new Color(238, 244, 247);
        // ICE (alpha 210) and GLASS (alpha 160) are the only translucent results here. Glass names
        // with a dye prefix have already been given an opaque dye colour.
        if (name.contains("ICE")) return new Color(156, 202, 224, 210);
        if (name.contains("DIRT") || name.contains("MUD") || name.contains("FARMLAND")) return new Color(119, 83, 54);
        if (name.contains("PODZOL") || name.contains("MYCELIUM")) return new Color(112, 93, 60);
        if (name.contains("GRAVEL")) return new Color(126, 122, 116);
        if (name.contains("CLAY")) return new Color(151, 163, 169);
        if (name.contains("MOSS")) return new Color(82, 125, 59);
        if (name.contains("RESIN")) return new Color(208, 99, 37);
        if (name.contains("AMETHYST")) return new Color(152, 111, 196);
        if (name.contains("SCULK")) return new Color(29, 77, 84);
        if (name.contains("OBSIDIAN")) return new Color(34, 25, 48);
        if (name.contains("QUARTZ")) return new Color(218, 209, 192);
        if (name.contains("BONE_BLOCK")) return new Color(218, 213, 177);
        // BLACKSTONE and END_STONE come before STONE, which would claim them; STONE also catches
        // REDSTONE names.
        if (name.contains("BASALT") || name.contains("BLACKSTONE")) return new Color(48, 47, 53);
        if (name.contains("END_STONE")) return new Color(218, 223, 161);
        if (name.contains("STONE") || name.contains("ANDESITE") || name.contains("DIORITE")
                || name.contains("GRANITE") || name.contains("DEEPSLATE") || name.contains("TUFF")
                || name.contains("CALCITE") || name.contains("DRIPSTONE")) {
            return stoneColor(name);
        }
        // Only OXIDIZED names get the verdigris colour; every other copper name reaching this test
        // gets the fresh copper colour.
        if (name.contains("COPPER")) return name.contains("OXIDIZED") ? new Color(88, 160, 148) : new Color(184, 105, 67);
        if (name.contains("NETHERRACK")) return new Color(103, 38, 43);
        if (name.contains("NYLIUM")) return name.contains("WARPED") ? new Color(38, 116, 109) : new Color(126, 37, 70);
        if (name.contains("PURPUR")) return new Color(170, 121, 171);
        if (name.contains("GLASS")) return new Color(184, 215, 222, 160);
        if (name.contains("TERRACOTTA")) return new Color(152, 94, 67);
        if (name.contains("BRICKS")) return new Color(141, 76, 65);
        // Granite, diorite, deepslate, tuff and calcite names were all taken by the stone branch,
        // so stoneColor yields plain grey here. Example: IRON_ORE blends (128, 128, 122) 22%
        // toward (150, 142, 126) and gives (133, 131, 123).
        if (name.contains("ORE")) return blend(stoneColor(name), new Color(150, 142, 126), 0.22);

        // Because this fallback exists, colorFor never returns null.
        return material.isSolid() ? new Color(138, 128, 110) : new Color(120, 148, 120);
    }

    /**
     * Colour for small surface features drawn over the base map; anything unmatched falls back to
     * colorFor. Pink petals have their own colour below, not the pink dye colour.
     */
    public static Color detailColorFor(Material material) {
        String name = material.name();
        // Dye-prefixed names win over the flower rules, so ORANGE_TULIP gets the orange dye
        // colour. Unlike colorFor, dyed names here are returned without any terracotta or powder
        // blending.
        Color dyed = name.contains("PINK_PETALS") ? null : dyedColor(name);
        if (dyed != null) return dyed;

        // Exact equality keeps GRASS_BLOCK and similar names out of this branch; they fall through
        // to colorFor.
        if (name.equals("GRASS") || name.equals("SHORT_GRASS") || name.equals("TALL_GRASS")
                || name.equals("FERN") || name.equals("LARGE_FERN")) return new Color(95, 157, 63);
        if (name.contains("DANDELION")) return new Color(234, 199, 58);
        if (name.contains("POPPY") || name.contains("TULIP") || name.contains("WITHER_ROSE")) return new Color(188, 58, 55);
        if (name.contains("ORCHID") || name.contains("CORNFLOWER")) return new Color(86, 126, 205);
        if (name.contains("ALLIUM")) return new Color(167, 96, 196);
        if (name.contains("DAISY") || name.contains("AZURE_BLUET") || name.contains("LILY_OF_THE_VALLEY")) return new Color(232, 231, 210);
        if (name.contains("SUNFLOWER")) return new Color(230, 184, 43);
        // ROSE comes after the WITHER_ROSE test, so wither roses stay red, and before BUSH, so
        // ROSE_BUSH takes this colour.
        if (name.contains("ROSE") || name.contains("PEONY")) return new Color(207, 98, 128);
        if (name.contains("RAIL")) return new Color(142, 122, 89);
        if (name.contains("WHEAT")) return new Color(199, 172, 70);
        if (name.contains("CARROTS")) return new Color(205, 116, 44);
        if (name.contains("POTATOES")) return new Color(141, 151, 77);
        if (name.contains("BEETROOTS")) return new Color(152, 50, 69);
        // CROP catches crop names not matched by the four specific crops above.
        if (name.contains("CROP")) return new Color(129, 154, 66);
        if (name.contains("TORCH") || name.contains("LANTERN") || name.contains("CANDLE")) return new Color(240, 187, 82);
        if (name.contains("LEAF_LITTER")) return new Color(145, 103, 61);
        if (name.contains("PINK_PETALS")) return new Color(225, 130, 174);
        if (name.contains("PALE_MOSS")) return new Color(155, 165, 136);
        // FIREFLY_BUSH must precede the generic BUSH test, which would claim it.
        if (name.contains("FIREFLY_BUSH")) return new Color(112, 145, 76);
        if (name.contains("BUSH")) return new Color(112, 139, 70);
        if (name.contains("SPORE_BLOSSOM")) return new Color(188, 117, 155);

        return colorFor(material);
    }

    /**
     * Used both for the stone family and for ores. A name matching none of the five rocks, such as
     * plain stone or andesite, gets the neutral grey.
     */
    private static Color stoneColor(String name) {
        if (name.contains("GRANITE")) return new Color(151, 103, 86);
        if (name.contains("DIORITE")) return new Color(188, 188, 184);
        if (name.contains("DEEPSLATE")) return new Color(77, 77, 82);
        if (name.contains("TUFF")) return new Color(103, 111, 104);
        if (name.contains("CALCITE")) return new Color(221, 220, 212);
        return new Color(128, 128, 122);
    }

    /**
     * Each prefix includes its trailing underscore, so REDSTONE names do not match RED_, and
     * LIGHT_GRAY_ and LIGHT_BLUE_ names cannot match GRAY_ or BLUE_. Returns null when no prefix
     * matches.
     */
    private static Color dyedColor(String name) {
        if (name.startsWith("WHITE_")) return new Color(228, 229, 222);
        if (name.startsWith("LIGHT_GRAY_")) return new Color(143, 143, 135);
        if (name.startsWith("GRAY_")) return new Color(65, 68, 72);
        if (name.startsWith("BLACK_")) return new Color(28, 26, 31);
        if (name.startsWith("BROWN_")) return new Color(114, 71, 40);
        if (name.startsWith("RED_")) return new Color(161, 48, 44);
        if (name.startsWith("ORANGE_")) return new Color(214, 119, 38);
        if (name.startsWith("YELLOW_")) return new Color(229, 188, 49);
        if (name.startsWith("LIME_")) return new Color(118, 185, 45);
        if (name.startsWith("GREEN_")) return new Color(84, 110, 42);
        if (name.startsWith("CYAN_")) return new Color(41, 136, 146);
        if (name.startsWith("LIGHT_BLUE_")) return new Color(86, 156, 211);
        if (name.startsWith("BLUE_")) return new Color(53, 68, 160);
        if (name.startsWith("PURPLE_")) return new Color(126, 61, 181);
        if (name.startsWith("MAGENTA_")) return new Color(190, 75, 201);
        if (name.startsWith("PINK_")) return new Color(222, 120, 156);
        return null;
    }

    /**
     * Same per-channel mix as BiomePalette.blend: weight bAmount on b, the rest on a, rounded and
     * clamped, with alpha taken from a.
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

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
