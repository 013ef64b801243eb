/*
 * Holds a world's identity, environment, height bounds and sea level.
 */
package mcast.worldmapscanner;

public record WorldDescriptor(
        String name,
        String uid,
        String environment,
        int minHeight,
        int maxHeight,
        int seaLevel
) {
}
