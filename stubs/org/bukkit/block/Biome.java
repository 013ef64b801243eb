// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit.block;

import java.util.Locale;

import org.bukkit.NamespacedKey;

/**
 * The few biomes that the stand-in world and the tests use.
 */
public enum Biome {
    OCEAN,
    BEACH,
    PLAINS,
    SNOWY_SLOPES,
    TAIGA,
    CHERRY_GROVE,
    WARM_OCEAN,
    LUKEWARM_OCEAN;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
