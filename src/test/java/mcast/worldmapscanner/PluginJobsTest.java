/*
 * Drives the whole plug-in through StandInServer and checks the files it leaves. Each test builds
 * worlds from lakeAndMeadow, enables the plug-in and types commands as the console. It then runs
 * the server's tasks until idle, or until a given message appears, and checks config.yml,
 * state.yml, the output folder and the logged messages. said reads the shared message list under
 * its lock because asynchronous work may add to it meanwhile.
 * pauseAndResumeFinishTheUninterruptedMap maps the same world twice, once straight through and
 * once paused and resumed, and requires identical pixels.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.StandInWorld;

/**
 * One test a job: the plug-in is enabled by the stand-in server and typed to as the console or a
 * player would.
 */
class PluginJobsTest {
    @TempDir
    File folder;
    /**
     * startServer replaces it, and settle drains the current one after each test.
     */
    private StandInServer server;

    /** Chunks -2..1 on each axis: a lake west of x=0 and a meadow east of it. */
    private static Material lakeAndMeadow(int x, int y, int z) {
        // In the lake, sand reaches y 55, water fills 56..63 and air lies above.
        if (x < 0) return y > 63 ? Material.AIR : y > 55 ? Material.WATER : Material.SAND;
        // In the meadow, stone lies below 64, grass sits at 64 and air lies above.
        return y > 64 ? Material.AIR : y == 64 ? Material.GRASS_BLOCK : Material.STONE;
    }

    @AfterEach
    void settle() throws InterruptedException {
        // No async write may outlive the test folder.
        if (server != null) server.runUntilIdle();
    }

    @Test
    void enableWritesConfigAndReadmesAndRegistersTheCommand() throws Exception {
        startServer();
        // A first enable writes a config at version 2.
        assertEquals(2, config().getInt("config-version", 0));
        assertTrue(dataFile("README_Mcast-WorldMapScanner.txt").isFile());
        assertTrue(dataFile("README_Mcast-WorldMapScanner_cs.txt").isFile());
        type("worldmapscanner status");
        // Before any start, status reports idle.
        assertTrue(said("stage=idle"));
    }

    @Test
    void enableMigratesALegacyConfigAndKeepsTheFirstBackup() throws Exception {
        // This config has no config-version, so enable treats it as legacy: preview-max-size
        // becomes web-copy-max-size and unload-chunks-after-render becomes
        // unload-plugin-loaded-chunks.
        String legacy = "world-name: world\npreview-max-size: 2048\nunload-chunks-after-render: false\nshade-strength: 0.3\n";
        writeConfig(legacy);
        startServer();
        // The backup keeps the legacy text byte for byte.
        assertEquals(legacy, Files.readString(dataFile("config-before-2.0.0.yml").toPath()));
        YamlConfiguration config = config();
        assertEquals(2, config.getInt("config-version", 0));
        assertEquals(2048, config.getInt("web-copy-max-size", 0));
        assertFalse(config.getBoolean("unload-plugin-loaded-chunks", true));
        assertEquals(0.3, config.getDouble("shade-strength", 0));
        assertEquals("world", config.getString("world-name", ""));
        // Keys the legacy file lacks get their defaults.
        assertEquals(250, config.getInt("log-progress-every-chunks", 0));

        // A second legacy config is migrated again, but the existing backup is not overwritten.
        writeConfig("preview-max-size: 1024\n");
        startServer();
        assertEquals(legacy, Files.readString(dataFile("config-before-2.0.0.yml").toPath()));
        assertEquals(1024, config().getInt("web-copy-max-size", 0));
    }

    @Test
    void startInAutoModePublishesTheWholeWorld() throws Exception {
        startServer();
        type("worldmapscanner start");
        server.runUntilIdle();

        assertEquals(Set.of("world-map.png", "world-map-web.png"), outputNames());
        assertFalse(dataFile("state.yml").exists());
        BufferedImage map = ImageIO.read(dataFile("output/world-map.png"));
        // The world of 4 by 4 chunks spans 64 blocks, one pixel a block.
        assertEquals(64, map.getWidth());
        // Pixel 0,0 is block -32,-32: the lake is west of pixel 32, the meadow east of it.
        Color water = new Color(map.getRGB(8, 8), true);
        Color grass = new Color(map.getRGB(56, 56), true);
        assertTrue(water.getBlue() > water.getRed() && water.getBlue() > water.getGreen(), water.toString());
        assertTrue(grass.getGreen() > grass.getRed() && grass.getGreen() > grass.getBlue(), grass.toString());
        // The web copy of a 64-pixel map is not enlarged.
        assertEquals(64, ImageIO.read(dataFile("output/world-map-web.png")).getWidth());
    }

    @Test
    void startInSquareModeMapsOnlyTheSquare() throws Exception {
        startServer();
        // With centre 16 and an even size of 32, the square is blocks 0..31, which covers chunks 0
        // and 1 on each axis, 4 of the 16 stored.
        type("worldmapscanner center 16 16");
        type("worldmapscanner size 32");
        type("worldmapscanner start");
        server.runUntilIdle();

        assertTrue(said("Stored chunks=16, selected chunks=4, area=blocks x=0..31, z=0..31"));
        BufferedImage map = ImageIO.read(dataFile("output/world-map.png"));
        assertEquals(32, map.getWidth());
        assertEquals(32, map.getHeight());
        // Only meadow chunks are inside the square; no lake chunk is drawn.
        for (int x = 0; x < 32; x++) {
            // The check runs along the diagonal, touching each chunk of the square.
            Color color = new Color(map.getRGB(x, x), true);
            assertTrue(color.getGreen() > color.getBlue(), color.toString());
        }
    }

    @Test
    void pauseThenResumeFinishesTheSameMap() throws Exception {
        // Speed 1 and a progress line for every chunk let the test stop the run at a known
        // message.
        writeConfig("config-version: 2\nspeed: 1\nlog-progress-every-chunks: 1\n");
        startServer();
        pauseAndResumeFinishTheUninterruptedMap("Rendered chunks 3/16");
    }

    @Test
    void aRunCutOffByTheServerStopResumesOnTheNextServer() throws Exception {
        writeConfig("config-version: 2\nspeed: 1\nlog-progress-every-chunks: 1\n");
        startServer();
        type("worldmapscanner start");
        // runUntil returns as soon as the message appears, so rendering is still under way.
        server.runUntil(() -> said("Rendered chunks 3/16"));
        // Disabling mid-run saves the stage as PAUSED; draining afterwards lets pending writes
        // finish before state.yml is read.
        server.disable();
        server.runUntilIdle();
        assertEquals("PAUSED", state().getString("stage", ""));

        // The new server uses the same folder, so it finds the saved state.
        startServer();
        type("worldmapscanner status");
        assertTrue(said("stage=paused"));
        // The bare command on a paused job resumes it and carries it to the finished map.
        type("worldmapscanner");
        server.runUntilIdle();
        assertEquals(Set.of("world-map.png", "world-map-web.png"), outputNames());
        // A finished job leaves no state.yml.
        assertFalse(dataFile("state.yml").exists());
    }

    @Test
    void aResumeFinishesASectorWhoseMissingChunkCameBeforeTheSavedCursor() throws Exception {
        // A rollback of 2 keeps the resume point close to the saved cursor.
        writeConfig("config-version: 2\nspeed: 1\nrollback-chunks-on-resume: 2\nlog-progress-every-chunks: 1\n");
        startServer();
        // The header also lists chunk -3,-2, which the world does not store, as a server lists a
        // chunk that is not fully generated. It is first in the queue and shares sector -1,-1 with
        // chunks rendered after the pause.
        File region = new File(folder, "world/region/r.-1.-1.mca");
        // Entry 29,30 of region -1,-1 is chunk -3,-2. Setting its offset byte to 2 and its sector
        // count to 1 makes both fields non-zero, which is what the scanner needs to list the
        // chunk.
        byte[] header = Files.readAllBytes(region.toPath());
        int entry = 4 * (29 + 30 * 32);
        header[entry + 2] = 2;
        header[entry + 3] = 1;
        Files.write(region.toPath(), header);
        // The extra header entry makes 17 listed chunks instead of 16.
        pauseAndResumeFinishTheUninterruptedMap("Rendered chunks 3/17");
    }

    @Test
    void stopRemovesTheIncompleteRun() throws Exception {
        writeConfig("config-version: 2\nspeed: 1\nlog-progress-every-chunks: 1\n");
        startServer();
        type("worldmapscanner start");
        server.runUntil(() -> said("Rendered chunks 3/16"));
        // Stopping mid-run must throw away everything the run wrote.
        type("worldmapscanner stop");
        server.runUntilIdle();

        assertTrue(said("Map job stopped."));
        // The output folder is left empty, so the working run inside it is gone too.
        assertEquals(Set.of(), outputNames());
        assertFalse(dataFile("state.yml").exists());
        // A second stop finds no job and says so.
        type("worldmapscanner stop");
        assertTrue(said("There is no map job to stop."));
    }

    @Test
    void statusAndTheBareCommandReportWhileRunningAndStartWhileIdle() throws Exception {
        startServer();
        type("worldmapscanner status");
        assertTrue(said("stage=idle"));
        // While idle, the bare command starts a scan.
        type("worldmapscanner");
        assertTrue(said("Reading stored chunk headers for world 'world'."));
        // While a job is scanning, the bare command reports status instead of starting another
        // job.
        type("worldmapscanner");
        assertTrue(said("stage=scanning, world=world"));
        assertFalse(said("already active"));
        server.runUntilIdle();
        assertTrue(said("Mcast-WorldMapScanner finished"));
    }

    @Test
    void theWorldIsTheConfiguredOneElseThePlayersElseTheFirst() throws Exception {
        server = new StandInServer(folder);
        // With no world configured and the player standing in other, other is mapped rather than
        // the first world.
        server.createWorld("world", 1, PluginJobsTest::lakeAndMeadow);
        StandInWorld other = server.createWorld("other", 1, PluginJobsTest::lakeAndMeadow);
        server.enable();
        server.dispatch(server.player(other), "worldmapscanner start");
        assertTrue(said("Reading stored chunk headers for world 'other'."));
        server.runUntilIdle();

        // A configured name that matches no loaded world stops the start with an error.
        writeConfig("config-version: 2\nworld-name: nether\n");
        type("worldmapscanner start");
        assertTrue(said("No matching Paper world is loaded."));
    }

    @Test
    void settingCommandsWriteTheConfigAndRejectMistakes() throws Exception {
        // After the setting commands, config.yml holds 128 in place of the out-of-range 300.
        writeConfig("config-version: 2\nrollback-chunks-on-resume: 300\n");
        startServer();
        type("worldmapscanner speed 8");
        type("worldmapscanner center 10 -20");
        type("worldmapscanner size 512");
        YamlConfiguration config = config();
        assertEquals(8, config.getInt("speed", 0));
        assertEquals(128, config.getInt("rollback-chunks-on-resume", 0));
        assertEquals("square", config.getString("area.mode", ""));
        assertEquals(10, config.getInt("area.center-x", 0));
        assertEquals(-20, config.getInt("area.center-z", 0));
        assertEquals(512, config.getInt("area.size-blocks", 0));
        type("worldmapscanner area auto");
        assertEquals("auto", config().getString("area.mode", ""));

        // Every rejected command must leave the file byte for byte as it was.
        String before = Files.readString(dataFile("config.yml").toPath());
        // The area command accepts only auto; square mode comes from center and size.
        for (String mistake : List.of("speed 0", "speed 65", "speed fast", "center 1", "center a 2", "size 8",
                "area square")) {
            type("worldmapscanner " + mistake);
        }
        assertEquals(before, Files.readString(dataFile("config.yml").toPath()));
        // Seven mistakes map to six answers, because speed 0 and speed 65 share the range message.
        for (String answer : List.of("Speed must be between 1 and 64.", "The value must be a whole number.",
                "Usage: /worldmapscanner center <x> <z>", "Center coordinates must be whole numbers.",
                "Size must be between 16 and 16777216 blocks.", "Usage: /worldmapscanner area auto")) {
            assertTrue(said(answer), answer);
        }
    }

    @Test
    void helpUnknownWordsAndTabCompletion() throws Exception {
        startServer();
        type("worldmapscanner help");
        assertTrue(said("/worldmapscanner center <x> <z> - set the square center"));
        type("worldmapscanner fly");
        assertTrue(said("Unknown command. Use /worldmapscanner help"));

        // The prefix ST matches start, status and stop regardless of case.
        assertEquals(List.of("start", "status", "stop"), complete("worldmapscanner ST"));
        // Of the suggested speeds, only 16 starts with 1.
        assertEquals(List.of("16"), complete("worldmapscanner speed 1"));
        assertEquals(List.of("1000", "4096", "8192", "16384", "24576"), complete("worldmapscanner size "));
        assertEquals(List.of("auto"), complete("worldmapscanner area "));
        // Center coordinates get no suggestions.
        assertEquals(List.of(), complete("worldmapscanner center "));
    }

    private void startServer() throws Exception {
        server = new StandInServer(folder);
        // Size 4 gives the 16 stored chunks that the progress messages count.
        server.createWorld("world", 4, PluginJobsTest::lakeAndMeadow);
        server.enable();
    }

    /** Maps the world once through, then again paused at pausePoint and resumed; both maps must match. */
    private void pauseAndResumeFinishTheUninterruptedMap(String pausePoint) throws Exception {
        type("worldmapscanner start");
        // The uninterrupted run is the reference. Clearing the messages makes the pause point come
        // from the second run only.
        server.runUntilIdle();
        int[] uninterrupted = pixels(dataFile("output/world-map.png"));
        server.messages().clear();

        type("worldmapscanner start");
        server.runUntil(() -> said(pausePoint));
        type("worldmapscanner pause");
        // Pausing writes PAUSED to state.yml at once, before the queued work is drained.
        assertEquals("PAUSED", state().getString("stage", ""));
        server.runUntilIdle();
        type("worldmapscanner resume");
        server.runUntilIdle();

        assertFalse(dataFile("state.yml").exists());
        // Both runs must produce exactly the same pixels.
        assertArrayEquals(uninterrupted, pixels(dataFile("output/world-map.png")));
    }

    private void type(String line) {
        server.dispatch(server.console(), line);
    }

    private List<String> complete(String line) {
        return server.tabComplete(server.console(), line);
    }

    private boolean said(String text) {
        // Asynchronous tasks may add messages while this scans the list, so the scan holds the
        // list's lock.
        synchronized (server.messages()) {
            return server.messages().stream().anyMatch(message -> message.contains(text));
        }
    }

    private File dataFile(String name) {
        return new File(folder, "plugins/Mcast-WorldMapScanner/" + name);
    }

    private YamlConfiguration config() {
        return YamlConfiguration.loadConfiguration(dataFile("config.yml"));
    }

    private YamlConfiguration state() {
        return YamlConfiguration.loadConfiguration(dataFile("state.yml"));
    }

    private void writeConfig(String yaml) throws IOException {
        // dataFile("") is the plug-in's data folder itself; it must exist before the config can be
        // written ahead of enable.
        Files.createDirectories(dataFile("").toPath());
        Files.writeString(dataFile("config.yml").toPath(), yaml);
    }

    private Set<String> outputNames() {
        // The names include folders directly inside output, so a leftover working run would show
        // up here.
        try (Stream<String> names = Stream.of(dataFile("output").list())) {
            return names.collect(Collectors.toSet());
        }
    }

    private static int[] pixels(File png) throws IOException {
        BufferedImage image = ImageIO.read(png);
        // With the scan size equal to the width, the array holds ARGB values row by row.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
