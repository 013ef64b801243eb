/*
 * Outcome of composing one sector: how many tiles were missing, whether the sector was empty, and
 * whether its image file was written.
 */
package mcast.worldmapscanner;

public record SectorComposeResult(int missingTiles, boolean emptySector, boolean sectorFileWritten) {
}
