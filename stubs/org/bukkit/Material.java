// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

/**
 * The few materials that the stand-in world and the tests use.
 */
public enum Material {
    AIR(false),
    WATER(false),
    LAVA(false),
    STONE(true),
    SAND(true),
    GRASS_BLOCK(true),
    SNOW(false),
    OAK_LEAVES(true),
    FLOWERING_AZALEA_LEAVES(true),
    POPPY(false),
    SOUL_SAND(true),
    BLACKSTONE(true),
    END_STONE(true),
    RED_SAND(true),
    RED_SANDSTONE(true),
    CUT_RED_SANDSTONE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }
}
