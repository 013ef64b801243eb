/*
 * Drives one map-rendering run of a loaded world through a series of stages: scanning stored
 * region headers, rendering each selected chunk to a tile PNG, merging finished tiles into sector
 * images, and finally composing the output pieces and a web copy. Heavy work runs off the server
 * thread, and every completion hops back with Bukkit.getScheduler().runTask before it touches any
 * field, so all job state is mutated on the main thread. Each async task captures runId and drops
 * its result if the id has changed since. Progress is written to state.yml with a rolled-back
 * cursor, so a pause, failure or shutdown can be resumed, and stop deletes the run directory once
 * all in-flight work has settled.
 */
package mcast.worldmapscanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class WorldMapJob {
    /**
     * Second-resolution timestamp appended to a new run's output directory name.
     */
    private static final DateTimeFormatter RUN_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final McastWorldMapScannerPlugin plugin;
    /**
     * While this file exists, an interrupted run is on offer; saveProgress writes it and both stop
     * and finish delete it.
     */
    private final File stateFile;
    /**
     * True only while the job may issue new work; pause, failure, shutdown and stop clear it
     * without waiting for async tasks.
     */
    private boolean running;
    private boolean stopRequested;
    private boolean stopCleanupScheduled;
    private boolean scanInFlight;
    private boolean finalCompositionInFlight;
    private MapStage stage = MapStage.IDLE;
    /**
     * Bumped by prepareJob and by checkStopCleanup; callbacks compare their captured copy against
     * it and drop their result on mismatch.
     */
    private long runId;
    private World world;
    private WorldDescriptor worldDescriptor;
    private MapSettings settings;
    private MapState savedState;
    private MapScanResult scanResult;
    /**
     * Starts as an empty list so size() is 0 in status messages before any scan has finished.
     */
    private List<ChunkCoord> queue = List.of();
    /**
     * Index of the next queue entry to consider; it moves past resolved chunks too, so it can
     * exceed the number of chunks actually requested.
     */
    private int cursor;
    /**
     * Counts chunks from the async load request until their tile is written or fails;
     * scheduleMoreChunks keeps it at or below settings.speed().
     */
    private int inFlightChunks;
    /**
     * Holds only 0 or 1, because sector compositions are serialized.
     */
    private int inFlightSectorCompositions;
    private int completedChunks;
    private int missingChunks;
    private int completedSectors;
    private long deletedTileFiles;
    private File runDirectory;
    private File workingDirectory;
    private File tilesDirectory;
    private File sectorsDirectory;
    private SectorTracker sectorTracker;

    public WorldMapJob(McastWorldMapScannerPlugin plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getDataFolder(), "state.yml");
    }

    /**
     * A state file found here leaves the job PAUSED, with nothing running, until a resume or stop
     * command arrives.
     */
    public void loadSavedState() {
        savedState = MapState.load(stateFile);
        if (savedState != null) {
            stage = MapStage.PAUSED;
            plugin.getLogger().info("An interrupted map run is available. Use /worldmapscanner resume or stop.");
        }
    }

    /**
     * Picks the action for a bare command: report status while active or cleaning up, resume when
     * a saved run exists, and start otherwise.
     */
    public void startResumeOrReport(CommandSender sender) {
        if (running || stopRequested) {
            sendStatus(sender);
        } else if (savedState != null) {
            resume(sender);
        } else {
            start(sender);
        }
    }

    public void start(CommandSender sender) {
        // Async callbacks from a paused run may still be pending; starting now would reset the
        // counters those callbacks decrement.
        if (running || stopRequested || hasUnsettledWork()) {
            send(sender, ChatColor.RED + "A map job is already active or settling.");
            return;
        }
        if (savedState != null) {
            send(sender, ChatColor.YELLOW + "An interrupted run exists. Use resume or stop first.");
            return;
        }
        MapSettings loadedSettings = plugin.loadSettings();
        World selectedWorld = resolveWorld(sender, loadedSettings.worldName());
        if (selectedWorld == null) {
            send(sender, ChatColor.RED + "No matching Paper world is loaded.");
            return;
        }
        // settings must be assigned before prepareJob, which reads settings.outputFolder() to
        // build the directory paths.
        settings = loadedSettings.withWorldName(selectedWorld.getName());
        // For a world named "My World", this gives ".working-My_World-" followed by the timestamp.
        String outputDirectoryName = ".working-" + safeName(selectedWorld.getName()) + "-"
                + RUN_FORMAT.format(LocalDateTime.now());
        prepareJob(selectedWorld, outputDirectoryName, true);
        // savedState is created before saveProgress because saveProgress does nothing while
        // savedState is null.
        savedState = MapState.create(selectedWorld.getName(), outputDirectoryName, settings);
        saveProgress(MapStage.SCANNING, 0);
        startScan(sender, null);
    }

    public void resume(CommandSender sender) {
        if (running || stopRequested || hasUnsettledWork()) {
            send(sender, ChatColor.RED + "Wait until the current file operations settle.");
            return;
        }
        // Falls back to the file on disk when no state is cached in memory.
        MapState stateToResume = savedState != null ? savedState : MapState.load(stateFile);
        if (stateToResume == null) {
            send(sender, ChatColor.YELLOW + "There is no interrupted run to resume.");
            return;
        }
        World selectedWorld = Bukkit.getWorld(stateToResume.worldName());
        if (selectedWorld == null) {
            send(sender, ChatColor.RED + "World '" + stateToResume.worldName() + "' is not loaded.");
            return;
        }
        // Area values from the saved state are applied over freshly loaded config, so a resumed
        // scan uses the saved area even if the config has changed since.
        settings = stateToResume.applyAreaTo(plugin.loadSettings());
        savedState = stateToResume;
        // Passing the saved directory name reuses the existing run directory, so tiles and sectors
        // already on disk are found again by SectorTracker.
        prepareJob(selectedWorld, stateToResume.outputDirectoryName(), false);
        startScan(sender, stateToResume);
    }

    public void pause(CommandSender sender) {
        if (!running) {
            send(sender, ChatColor.YELLOW + "No map job is running.");
            return;
        }
        // Pausing is refused while the final PNG is being written; shutdown instead saves the
        // COMPOSING stage so that a resume goes straight to composition.
        if (stage == MapStage.COMPOSING) {
            send(sender, ChatColor.YELLOW + "The final PNG currently being written must finish first.");
            return;
        }
        running = false;
        stage = MapStage.PAUSED;
        // Stores a cursor rolled back by rollbackChunksOnResume, so chunks that were requested but
        // not yet rendered fall inside the range that is scanned again.
        saveProgress(MapStage.PAUSED, safeResumeCursor());
        send(sender, ChatColor.YELLOW + "Map job paused. In-flight files will settle safely.");
    }

    public void stop(CommandSender sender) {
        if (stopRequested) {
            send(sender, ChatColor.YELLOW + "Cleanup is already in progress.");
            return;
        }
        // Nothing to stop when no run is active and no interrupted state exists in memory or on
        // disk.
        if (!running && savedState == null && !stateFile.isFile()) {
            send(sender, ChatColor.YELLOW + "There is no map job to stop.");
            return;
        }
        // After a restart without a resume, runDirectory was never set, so it is rebuilt from the
        // saved state; this lets cleanup delete the right directory.
        if (runDirectory == null) {
            MapState stateToStop = savedState != null ? savedState : MapState.load(stateFile);
            if (stateToStop != null) {
                MapSettings stateSettings = stateToStop.applyAreaTo(plugin.loadSettings());
                File outputRoot = new File(plugin.getDataFolder(), stateSettings.outputFolder());
                runDirectory = new File(outputRoot, stateToStop.outputDirectoryName());
            }
        }
        running = false;
        stopRequested = true;
        stage = MapStage.STOPPING;
        // The state file is removed before cleanup starts, so a server restart in the middle of
        // cleanup does not offer the run for resume.
        deleteStateFile();
        savedState = null;
        send(sender, ChatColor.YELLOW + "Map job stopped. Its incomplete run will be removed safely.");
        // Deletion only begins once hasUnsettledWork is false; otherwise the last settling
        // callback triggers it.
        checkStopCleanup();
    }

    public void setSpeed(CommandSender sender, int requestedSpeed) {
        // Clamps to 1..64, so 100 becomes 64 and 0 becomes 1.
        int newSpeed = Math.max(1, Math.min(64, requestedSpeed));
        plugin.getConfig().set("speed", newSpeed);
        // Because speed is capped at 64, twice the speed is at most 128, so every accepted speed
        // writes 128 here.
        plugin.getConfig().set("rollback-chunks-on-resume", Math.max(128, newSpeed * 2));
        plugin.saveConfig();
        if (settings != null) {
            settings = settings.withSpeed(newSpeed);
        }
        send(sender, ChatColor.GREEN + "Scanner speed set to " + newSpeed + '.');
        // A higher limit takes effect at once by requesting more chunks; a lower limit only stops
        // new requests until in-flight chunks drain.
        if (running && stage == MapStage.RENDERING) {
            scheduleMoreChunks();
        }
    }

    /**
     * Changes only the config for the next run; the current run's settings are left as they are.
     */
    public void setCenter(CommandSender sender, int centerX, int centerZ) {
        plugin.getConfig().set("area.mode", "square");
        plugin.getConfig().set("area.center-x", centerX);
        plugin.getConfig().set("area.center-z", centerZ);
        plugin.saveConfig();
        send(sender, ChatColor.GREEN + "Square center set to X=" + centerX + ", Z=" + centerZ
                + " for the next run.");
    }

    public void setSize(CommandSender sender, int sizeBlocks) {
        // Rejects edge sizes outside 16 to 16777216 blocks before any config is written.
        if (sizeBlocks < 16 || sizeBlocks > 16_777_216) {
            send(sender, ChatColor.RED + "Size must be between 16 and 16777216 blocks.");
            return;
        }
        plugin.getConfig().set("area.mode", "square");
        plugin.getConfig().set("area.size-blocks", sizeBlocks);
        plugin.saveConfig();
        send(sender, ChatColor.GREEN + "Square edge set to " + sizeBlocks + " blocks for the next run.");
    }

    public void setAutomaticArea(CommandSender sender) {
        plugin.getConfig().set("area.mode", "auto");
        plugin.saveConfig();
        send(sender, ChatColor.GREEN + "The next run will scan all stored chunks of the selected world.");
    }

    /**
     * Saves resumable progress on server shutdown. During composition the cursor is saved as
     * queue.size(), so finishScan later sees COMPOSING and skips straight to startComposition.
     */
    public void shutdown() {
        if (running && stage != MapStage.COMPOSING) {
            running = false;
            stage = MapStage.PAUSED;
            saveProgress(MapStage.PAUSED, safeResumeCursor());
        } else if (running && stage == MapStage.COMPOSING) {
            running = false;
            saveProgress(MapStage.COMPOSING, queue.size());
        }
    }

    /**
     * Resets every counter and flag for a fresh or resumed run. The runId increment turns any
     * callback still pending from an earlier run into a no-op.
     */
    private void prepareJob(World selectedWorld, String outputDirectoryName, boolean newRun) {
        runId++;
        running = true;
        stopRequested = false;
        stopCleanupScheduled = false;
        stage = MapStage.SCANNING;
        world = selectedWorld;
        worldDescriptor = new WorldDescriptor(selectedWorld.getName(), selectedWorld.getUID().toString(),
                selectedWorld.getEnvironment().name(), selectedWorld.getMinHeight(),
                selectedWorld.getMaxHeight(), selectedWorld.getSeaLevel());
        scanResult = null;
        queue = List.of();
        cursor = 0;
        inFlightChunks = 0;
        inFlightSectorCompositions = 0;
        completedChunks = 0;
        missingChunks = 0;
        completedSectors = 0;
        deletedTileFiles = 0L;
        sectorTracker = null;
        File outputRoot = new File(plugin.getDataFolder(), settings.outputFolder());
        runDirectory = new File(outputRoot, outputDirectoryName);
        workingDirectory = new File(runDirectory, ".working");
        tilesDirectory = new File(workingDirectory, "tiles");
        sectorsDirectory = new File(workingDirectory, "sectors");
        // mkdirs also creates runDirectory and .working as parents of the tiles and sectors
        // folders.
        tilesDirectory.mkdirs();
        sectorsDirectory.mkdirs();
        try {
            // Leftover temporary files from interrupted atomic writes are removed; a failure here
            // is only logged and the run goes on.
            ImageFiles.deleteTemporaryFiles(runDirectory);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not remove stale temporary files: " + exception.getMessage());
        }
        if (newRun) {
            plugin.getLogger().info("New map output: " + runDirectory.getPath());
        }
    }

    /**
     * Region headers are read on an async thread, and the result or failure is handed back to the
     * main thread as plain values.
     */
    private void startScan(CommandSender sender, MapState stateToResume) {
        long currentRun = runId;
        scanInFlight = true;
        stage = MapStage.SCANNING;
        send(sender, ChatColor.GRAY + "Reading stored chunk headers for world '" + world.getName() + "'.");
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            MapScanResult result;
            Throwable failure = null;
            try {
                result = RegionChunkScanner.scan(world.getName(), world.getWorldFolder(), settings);
            } catch (Throwable throwable) {
                result = null;
                failure = throwable;
            }
            MapScanResult finalResult = result;
            Throwable finalFailure = failure;
            Bukkit.getScheduler().runTask(plugin, () -> finishScan(sender, stateToResume, currentRun,
                    finalResult, finalFailure));
        });
    }

    private void finishScan(CommandSender sender, MapState stateToResume, long startedRun,
            MapScanResult result, Throwable failure) {
        // Cleared before the runId check, so a superseded scan still stops counting as unsettled
        // work.
        scanInFlight = false;
        if (startedRun != runId) {
            return;
        }
        // A stop wins over everything else; a pause during the scan (running false) just drops the
        // result, and resume scans again.
        if (stopRequested) {
            checkStopCleanup();
            return;
        }
        if (!running) {
            return;
        }
        if (failure != null) {
            failAndPause("Could not read region headers: " + message(failure));
            return;
        }
        if (result == null || result.outputBounds() == null) {
            failAndPause("The selected world has no stored chunks.");
            return;
        }
        scanResult = result;
        queue = result.selectedChunks();
        // SectorTracker is built from the queue and the files already on disk, so sectors written
        // before an interruption count as complete here.
        sectorTracker = new SectorTracker(queue, tilesDirectory, sectorsDirectory, settings.sectorSizeBlocks());
        completedSectors = sectorTracker.completeSectors();
        // Clamps a saved cursor in case the new scan selected fewer chunks, for example a cursor
        // of 900 against a 700-chunk queue becomes 700.
        cursor = stateToResume == null ? 0 : Math.min(stateToResume.cursor(), queue.size());
        completedChunks = 0;
        // Rebuilds the counters from disk instead of the state file: resolved chunks count as
        // completed, and unresolved chunks before the cursor count as missing.
        for (int index = 0; index < queue.size(); index++) {
            ChunkCoord coord = queue.get(index);
            if (sectorTracker.isChunkResolved(coord)) {
                completedChunks++;
            } else if (index < cursor) {
                // A chunk before the cursor without a tile loaded as missing and is not requested
                // again, so it is counted and processed as the first run did. A sector this makes
                // ready is left for nextReadySector below.
                missingChunks++;
                completedChunks++;
                SectorState readySector = sectorTracker.markProcessedAndGetReady(coord);
                if (readySector != null) {
                    readySector.clearComposing();
                }
            }
        }
        // Square mode centers the piece grid on the configured center; auto mode uses 0,0.
        int pieceCenterX = settings.scanMode() == ScanMode.SQUARE ? settings.centerX() : 0;
        int pieceCenterZ = settings.scanMode() == ScanMode.SQUARE ? settings.centerZ() : 0;
        // The planned pieces are used here only to report their count.
        List<OutputPiece> pieces = PiecePlanner.plan(result.outputBounds(), queue, pieceCenterX, pieceCenterZ);
        broadcast(ChatColor.GREEN + "Stored chunks=" + result.storedChunks().size()
                + ", selected chunks=" + queue.size() + ", area=" + result.outputBounds().describe()
                + ", output pieces=" + pieces.size() + '.');
        // A run saved while composing skips rendering entirely.
        if (stateToResume != null && stateToResume.stage() == MapStage.COMPOSING) {
            startComposition();
            return;
        }
        stage = MapStage.RENDERING;
        saveProgress(MapStage.RENDERING, safeResumeCursor());
        // Sectors whose chunks were all resolved before an interruption may already be ready, so
        // composition is tried before new chunks are requested.
        scheduleNextSectorComposition();
        scheduleMoreChunks();
        maybeFinishRendering();
    }

    /**
     * Tops up in-flight chunk loads to the speed limit. For example, with speed 4 and 1 in flight,
     * up to 3 more are requested. Resolved entries are skipped without using a slot.
     */
    private void scheduleMoreChunks() {
        if (!running || stage != MapStage.RENDERING) {
            return;
        }
        while (running && cursor < queue.size() && inFlightChunks < settings.speed()) {
            ChunkCoord coord = queue.get(cursor++);
            if (sectorTracker.isChunkResolved(coord)) {
                continue;
            }
            requestChunk(coord);
        }
        maybeFinishRendering();
    }

    /**
     * alreadyLoaded is sampled before the request, so only chunks loaded by this job are unloaded
     * afterwards.
     */
    private void requestChunk(ChunkCoord coord) {
        long currentRun = runId;
        boolean alreadyLoaded = world.isChunkLoaded(coord.x(), coord.z());
        inFlightChunks++;
        // gen=false asks Paper for stored chunks only, so a chunk that is not stored completes
        // with null instead of being generated.
        world.getChunkAtAsync(coord.x(), coord.z(), false).whenComplete((chunk, failure) ->
                Bukkit.getScheduler().runTask(plugin, () -> handleChunkLoaded(coord, alreadyLoaded,
                        currentRun, chunk, failure)));
    }

    /**
     * A stale runId returns without decrementing, because prepareJob already reset inFlightChunks
     * to 0 for the new run.
     */
    private void handleChunkLoaded(ChunkCoord coord, boolean alreadyLoaded, long startedRun,
            Chunk chunk, Throwable failure) {
        if (startedRun != runId) {
            return;
        }
        if (failure != null) {
            inFlightChunks = Math.max(0, inFlightChunks - 1);
            if (stopRequested) {
                checkStopCleanup();
            } else {
                failAndPause("Could not load chunk " + coord.x() + "," + coord.z()
                        + ": " + message(failure));
            }
            return;
        }
        // A null chunk while running is recorded as missing and finished without a tile. If the
        // job was paused, the slot is just released, and the rolled-back resume cursor brings the
        // chunk back into range.
        if (chunk == null || !running || stage != MapStage.RENDERING) {
            inFlightChunks = Math.max(0, inFlightChunks - 1);
            if (chunk == null && running) {
                missingChunks++;
                finishChunk(coord);
            }
            checkStopCleanup();
            return;
        }

        ChunkSnapshot snapshot;
        try {
            // The snapshot is taken on the main thread so the renderer can read it from another
            // thread after the chunk may already be unloaded.
            snapshot = chunk.getChunkSnapshot(true, true, false);
        } catch (RuntimeException exception) {
            inFlightChunks = Math.max(0, inFlightChunks - 1);
            failAndPause("Could not snapshot chunk " + coord.x() + "," + coord.z()
                    + ": " + exception.getMessage());
            return;
        }
        // Unloads without saving, and only after the snapshot has been taken.
        if (!alreadyLoaded && settings.unloadPluginLoadedChunks()) {
            world.unloadChunk(coord.x(), coord.z(), false);
        }
        // The in-flight slot stays held until the tile is written, which keeps the speed limit
        // covering rendering as well as loading.
        renderSnapshotAsync(coord, snapshot, startedRun);
    }

    /**
     * Settings and height values are copied into locals, so the async task does not read fields
     * that the main thread reassigns.
     */
    private void renderSnapshotAsync(ChunkCoord coord, ChunkSnapshot snapshot, long startedRun) {
        File tileFile = TilePaths.tileFile(tilesDirectory, coord);
        MapSettings currentSettings = settings;
        int minHeight = worldDescriptor.minHeight();
        int maxHeight = worldDescriptor.maxHeight();
        int seaLevel = worldDescriptor.seaLevel();
        CompletableFuture.runAsync(() -> {
            try {
                BufferedImage tile = SurfaceRenderer.renderTile(snapshot, minHeight, maxHeight, seaLevel,
                        currentSettings);
                ImageFiles.writePngAtomically(tile, tileFile);
                tile.flush();
            } catch (IOException exception) {
                // Wrapping makes the future complete exceptionally; message() later unwraps to the
                // root cause.
                throw new CompletionException(exception);
            }
        }).whenComplete((ignored, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (startedRun != runId) {
                return;
            }
            inFlightChunks = Math.max(0, inFlightChunks - 1);
            if (failure != null) {
                if (stopRequested) {
                    checkStopCleanup();
                } else {
                    failAndPause("Could not render chunk " + coord.x() + "," + coord.z()
                            + ": " + message(failure));
                }
                return;
            }
            // After a pause or stop, the tile may already be on disk, but the chunk is not counted
            // here.
            if (!running || stage != MapStage.RENDERING) {
                checkStopCleanup();
                return;
            }
            finishChunk(coord);
        }));
    }

    /**
     * Counts the chunk and starts its sector if this chunk completed it; otherwise it offers the
     * slot to any other ready sector.
     */
    private void finishChunk(ChunkCoord coord) {
        completedChunks++;
        SectorState readySector = sectorTracker.markProcessedAndGetReady(coord);
        if (readySector != null) {
            composeSectorAsync(readySector);
        } else {
            scheduleNextSectorComposition();
        }
        // With logProgressEveryChunks 500, progress is logged and saved at 500, 1000 and so on,
        // and once more at the last chunk.
        if (completedChunks % settings.logProgressEveryChunks() == 0 || completedChunks >= queue.size()) {
            broadcast(ChatColor.GRAY + "Rendered chunks " + completedChunks + '/' + queue.size()
                    + ", sectors " + completedSectors + '/' + sectorTracker.totalSectors() + '.');
            saveProgress(MapStage.RENDERING, safeResumeCursor());
        }
        scheduleMoreChunks();
    }

    /**
     * Starts at most one sector at a time; finished compositions call back here to chain the next
     * ready sector.
     */
    private void scheduleNextSectorComposition() {
        if (inFlightSectorCompositions > 0 || sectorTracker == null) {
            return;
        }
        SectorState nextSector = sectorTracker.nextReadySector();
        if (nextSector != null) {
            composeSectorAsync(nextSector);
        }
    }

    /**
     * If another composition is running, the sector's composing mark is cleared, so
     * nextReadySector can hand it out later.
     */
    private void composeSectorAsync(SectorState sector) {
        if (inFlightSectorCompositions > 0) {
            sector.clearComposing();
            return;
        }
        long startedRun = runId;
        inFlightSectorCompositions = 1;
        File currentSectors = sectorsDirectory;
        File currentTiles = tilesDirectory;
        MapSettings currentSettings = settings;
        // Every Throwable is caught into the result record, so the whenComplete failure argument
        // stays null and sectorResult is always non-null.
        CompletableFuture.supplyAsync(() -> {
            try {
                SectorComposeResult result = MapComposer.composeSector(currentSectors, currentTiles,
                        sector, currentSettings);
                // Tile files are deleted only after the sector image has been composed.
                int deleted = sectorTracker.deleteTileFiles(sector);
                return new SectorWorkResult(result, deleted, null);
            } catch (Throwable throwable) {
                return new SectorWorkResult(null, 0, throwable);
            }
        }).whenComplete((sectorResult, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (startedRun != runId) {
                return;
            }
            inFlightSectorCompositions = 0;
            if (sectorResult.failure() != null) {
                // Marked failed before pausing; a stop still proceeds to cleanup.
                sectorTracker.markSectorFailed(sector);
                if (stopRequested) {
                    checkStopCleanup();
                } else {
                    failAndPause("Could not compose sector " + sector.coord().x() + ','
                            + sector.coord().z() + ": " + message(sectorResult.failure()));
                }
                return;
            }
            sectorTracker.markSectorWritten(sector);
            // Counted even during a stop, since the sector file was written before cleanup deletes
            // the directory.
            completedSectors++;
            deletedTileFiles += sectorResult.deletedTiles();
            if (stopRequested) {
                checkStopCleanup();
                return;
            }
            // A finished sector can free work in three ways: another ready sector, more chunk
            // slots, or the end of rendering.
            if (running && stage == MapStage.RENDERING) {
                scheduleNextSectorComposition();
                scheduleMoreChunks();
                maybeFinishRendering();
            }
        }));
    }

    /**
     * Rendering is done only once every queue entry has been requested and none are in flight;
     * pending sectors are then drained one by one, and each completion calls back here until
     * allComplete holds.
     */
    private void maybeFinishRendering() {
        if (!running || stage != MapStage.RENDERING || cursor < queue.size() || inFlightChunks > 0) {
            return;
        }
        scheduleNextSectorComposition();
        if (inFlightSectorCompositions == 0 && sectorTracker.allComplete()) {
            startComposition();
        }
    }

    /**
     * finalCompositionInFlight prevents a second start when several completion paths reach here in
     * the same tick.
     */
    private void startComposition() {
        if (!running || finalCompositionInFlight || scanResult == null) {
            return;
        }
        stage = MapStage.COMPOSING;
        // Saved before the async work starts, so an interruption during composition resumes into
        // composition.
        saveProgress(MapStage.COMPOSING, queue.size());
        finalCompositionInFlight = true;
        long startedRun = runId;
        File currentRunDirectory = runDirectory;
        File currentSectorsDirectory = sectorsDirectory;
        MapScanResult currentScanResult = scanResult;
        MapSettings currentSettings = settings;
        broadcast(ChatColor.GREEN + "Rendering source PNG pieces and the web copy.");
        CompletableFuture.supplyAsync(() -> {
            try {
                ComposeResult result = MapComposer.composeOutputs(currentRunDirectory,
                        currentSectorsDirectory, currentScanResult, currentSettings);
                return new FinalWorkResult(result, null);
            } catch (Throwable throwable) {
                return new FinalWorkResult(null, throwable);
            }
        }).whenComplete((finalResult, failure) -> Bukkit.getScheduler().runTask(plugin, () -> {
            if (startedRun != runId) {
                return;
            }
            finalCompositionInFlight = false;
            // A stop during composition discards the result, and the whole run directory is
            // deleted.
            if (stopRequested) {
                checkStopCleanup();
                return;
            }
            if (finalResult.failure() != null) {
                failAndPause("Could not compose final map: " + message(finalResult.failure()));
                return;
            }
            finish(finalResult.result());
        }));
    }

    /**
     * Clears the state file so the finished run is not offered for resume; the reported output
     * folder is the parent directory of the web copy.
     */
    private void finish(ComposeResult result) {
        running = false;
        stage = MapStage.IDLE;
        deleteStateFile();
        savedState = null;
        broadcast(ChatColor.GREEN + "Mcast-WorldMapScanner finished: " + result.writtenPieces()
                + " source map(s) and one web map. Output: " + result.webCopy().getParent());
    }

    /**
     * Saves a rolled-back cursor, so a later resume retries the chunks around the failure. The
     * message goes to the log and is broadcast to everyone online.
     */
    private void failAndPause(String message) {
        running = false;
        stage = MapStage.PAUSED;
        saveProgress(MapStage.PAUSED, safeResumeCursor());
        plugin.getLogger().severe(message);
        Bukkit.broadcastMessage(ChatColor.DARK_GRAY + "[Mcast-WorldMapScanner] "
                + ChatColor.RED + message);
    }

    /**
     * Before any run has started, speed and area come from the current config.
     */
    public void sendStatus(CommandSender sender) {
        MapSettings statusSettings = settings != null ? settings : plugin.loadSettings();
        String currentWorld = world == null ? statusSettings.worldName() : world.getName();
        int totalSectors = sectorTracker == null ? 0 : sectorTracker.totalSectors();
        send(sender, ChatColor.GRAY + "stage=" + stage.name().toLowerCase()
                + ", world=" + currentWorld
                + ", area=" + statusSettings.scanMode().configValue()
                + ", speed=" + statusSettings.speed()
                + ", chunks=" + completedChunks + '/' + queue.size()
                + ", sectors=" + completedSectors + '/' + totalSectors
                + ", in-flight=" + inFlightChunks
                + ", missing=" + missingChunks
                + ", deleted-small-tiles=" + deletedTileFiles + '.');
        if (runDirectory != null) {
            send(sender, ChatColor.DARK_GRAY + "output=" + runDirectory.getPath());
        }
    }

    /**
     * Does nothing without savedState, as after a stop or finish; a write failure is only logged,
     * and the run continues.
     */
    private void saveProgress(MapStage newStage, int stateCursor) {
        if (savedState == null) {
            return;
        }
        savedState = savedState.withProgress(newStage, stateCursor, queue.size());
        try {
            savedState.save(stateFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save map state: " + exception.getMessage());
        }
    }

    /**
     * Example: cursor 300 with rollback 128 gives 172, and cursor 50 gives 0.
     */
    private int safeResumeCursor() {
        if (settings == null) {
            return Math.max(0, cursor);
        }
        return Math.max(0, cursor - settings.rollbackChunksOnResume());
    }

    private void deleteStateFile() {
        try {
            Files.deleteIfExists(stateFile.toPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not delete " + stateFile.getPath() + ": " + exception.getMessage());
        }
    }

    /**
     * Runs the deletion only once: after a stop, with no async work left, and not already
     * scheduled. Incrementing runId makes every older callback a no-op.
     */
    private void checkStopCleanup() {
        if (!stopRequested || stopCleanupScheduled || hasUnsettledWork()) {
            return;
        }
        stopCleanupScheduled = true;
        File targetDirectory = runDirectory;
        long cleanupRun = ++runId;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Throwable cleanupFailure = null;
            try {
                ImageFiles.deleteTree(targetDirectory);
            } catch (Throwable throwable) {
                cleanupFailure = throwable;
            }
            Throwable finalFailure = cleanupFailure;
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Resets the stop flags only if no other runId change happened while the tree was
                // being deleted.
                if (cleanupRun != runId) {
                    return;
                }
                stopRequested = false;
                stopCleanupScheduled = false;
                stage = MapStage.IDLE;
                if (finalFailure != null) {
                    plugin.getLogger().warning("Could not remove incomplete run: "
                            + message(finalFailure));
                }
            });
        });
    }

    /**
     * True while any async scan, chunk, sector or final composition may still call back into this
     * job.
     */
    private boolean hasUnsettledWork() {
        return scanInFlight || inFlightChunks > 0 || inFlightSectorCompositions > 0 || finalCompositionInFlight;
    }

    /**
     * A configured name wins, even when no world by that name is loaded and the result is null.
     * Otherwise the sender's world is used for players, and the first loaded world for the
     * console.
     */
    private World resolveWorld(CommandSender sender, String configuredWorld) {
        if (configuredWorld != null && !configuredWorld.isBlank()) {
            return Bukkit.getWorld(configuredWorld);
        }
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().getFirst();
    }

    private void broadcast(String message) {
        Bukkit.broadcastMessage(ChatColor.DARK_GRAY + "[Mcast-WorldMapScanner] " + ChatColor.RESET + message);
    }

    private void send(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.DARK_GRAY + "[Mcast-WorldMapScanner] " + ChatColor.RESET + message);
    }

    /**
     * Replaces every character outside letters, digits, dot, underscore and dash, so "My World!"
     * becomes "My_World_".
     */
    private static String safeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Follows causes to the root, stopping at a self-referencing cause; a root with no message,
     * such as a bare NullPointerException, is reported by its simple class name.
     */
    private static String message(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Carries either a sector result with its deleted-tile count or the caught failure back to the
     * main thread.
     */
    private record SectorWorkResult(SectorComposeResult result, int deletedTiles, Throwable failure) {
    }

    /**
     * Carries the final compose result or the caught failure back to the main thread.
     */
    private record FinalWorkResult(ComposeResult result, Throwable failure) {
    }
}
