/*
 * Names the phases a map job can be in, from idle to stopping.
 */
package mcast.worldmapscanner;

public enum MapStage {
    IDLE,
    SCANNING,
    RENDERING,
    COMPOSING,
    PAUSED,
    STOPPING
}
