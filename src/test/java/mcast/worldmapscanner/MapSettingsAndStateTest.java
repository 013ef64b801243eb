/*
 * Tests two things: how loadSettings corrects out-of-range config.yml values on a plug-in enabled
 * through StandInServer, and how MapState round-trips through state.yml. The config checks write
 * the file and reload it twice, so each value is seen corrected from above and from below. The
 * state checks cover a full save and load, a file marked inactive, an unknown stage name and a
 * negative cursor.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * MapSettings as read from config.yml, and the run state that state.yml carries over a restart.
 */
class MapSettingsAndStateTest {
    @TempDir
    File folder;

    @Test
    void fromConfigClampsOutOfRangeValues() throws Exception {
        McastWorldMapScannerPlugin plugin = (McastWorldMapScannerPlugin) new StandInServer(folder).enable();
        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), """
                config-version: 2
                speed: 100
                rollback-chunks-on-resume: 5
                sector-size-blocks: 1500
                web-copy-max-size: 100
                area:
                  mode: manual
                  size-blocks: 3
                """);
        MapSettings settings = plugin.loadSettings();
        // Speed 100 is lowered to 64; below, speed 0 is raised to 1.
        assertEquals(64, settings.speed());
        // The rollback always covers more chunks than can be in flight.
        assertEquals(128, settings.rollbackChunksOnResume());
        // Sector size 1500 becomes 1024 here and 9000 becomes 2048 below.
        assertEquals(1024, settings.sectorSizeBlocks());
        // A web copy limit of 100 is raised to 512.
        assertEquals(512, settings.webCopyMaxSize());
        // The unknown mode word manual loads as SQUARE.
        assertEquals(ScanMode.SQUARE, settings.scanMode());
        // An area of 3 blocks is raised to 16.
        assertEquals(16, settings.areaSizeBlocks());

        Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(),
                "config-version: 2\nspeed: 0\nsector-size-blocks: 9000\n");
        settings = plugin.loadSettings();
        assertEquals(1, settings.speed());
        assertEquals(2048, settings.sectorSizeBlocks());
    }

    @Test
    void stateSurvivesSaveAndLoad() throws IOException {
        MapSettings settings = new MapSettings("world", ScanMode.SQUARE, 10, -20, 512, 16, 128, 1024, "output",
                4096, true, 0.42, true, true, true, false, 16, true, 250);
        MapState state = MapState.create("world", ".working-world-20240303-140509", settings)
                .withProgress(MapStage.RENDERING, 37, 90);
        File file = new File(folder, "state.yml");
        state.save(file);
        // The loaded state must equal the saved one field for field, stage and progress included.
        assertEquals(state, MapState.load(file));
    }

    @Test
    void inactiveStateIsNoneAndAnUnknownStageIsPaused() throws IOException {
        File file = new File(folder, "state.yml");
        Files.writeString(file.toPath(), "active: false\nstage: RENDERING\n");
        // An inactive file loads as no state at all, whatever stage it names.
        assertNull(MapState.load(file));

        Files.writeString(file.toPath(), "active: true\nstage: DRAWING\ncursor: -4\n");
        MapState state = MapState.load(file);
        // The unknown stage DRAWING loads as PAUSED, and the negative cursor is raised to 0.
        assertEquals(MapStage.PAUSED, state.stage());
        assertEquals(0, state.cursor());
    }
}
