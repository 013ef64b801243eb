/*
 * Builds map images in two stages. First, per-sector images are assembled from 16-pixel chunk
 * tiles. Then output pieces are cut from those sector images, a downscaled web copy is made, and
 * everything is published. Both stages grow square cells by repeatedly drawing four children into
 * a parent twice their size until one target-sized image remains. Sector PNGs and empty markers in
 * the sectors directory are the state shared between composeSector and composeOutputs.
 * composeOutputs deletes each sector file once the last piece that covers it has been handled,
 * builds the web copy from the staged pieces, then moves the results into the run directory's
 * parent and removes older products.
 */
package mcast.worldmapscanner;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class MapComposer {
    /**
     * Matches a name made of letters, digits, dots, underscores or dashes, then a dash, eight
     * digits, a dash and six digits; deleteObsoleteProducts deletes matching directories next to
     * the active run.
     */
    private static final Pattern LEGACY_RUN_DIRECTORY = Pattern.compile("[A-Za-z0-9._-]+-\\d{8}-\\d{6}");

    private MapComposer() {
    }

    /**
     * Merges the sector's chunk tiles into one image, or writes an empty marker when none of its tiles exist.
     */
    public static SectorComposeResult composeSector(File sectorsDirectory, File tilesDirectory, SectorState sector,
            MapSettings settings) throws IOException {
        // A sector image has one pixel per block, so with 1024 blocks it holds 64 chunks per side,
        // each drawn from a 16-pixel tile.
        int imageSize = settings.sectorSizeBlocks();
        int sectorChunks = imageSize / 16;
        Map<SectorCoord, BufferedImage> level = new HashMap<>();
        int drawnTiles = 0;
        int missingTiles = 0;
        // Chunk coordinates are shifted so the sector's first chunk becomes local (0,0), the root
        // that mergeProgressively returns.
        int minChunkX = sector.coord().minChunkX(sectorChunks);
        int minChunkZ = sector.coord().minChunkZ(sectorChunks);
        for (ChunkCoord coord : sector.chunks()) {
            File tileFile = TilePaths.tileFile(tilesDirectory, coord);
            // A missing file and a file ImageIO cannot decode (read returns null) are both counted
            // as missing tiles.
            BufferedImage tile = tileFile.isFile() ? ImageIO.read(tileFile) : null;
            if (tile == null) {
                missingTiles++;
                continue;
            }
            // Example: with a minimum chunk X of 64, chunk 70 lands at local column 6.
            level.put(new SectorCoord(coord.x() - minChunkX, coord.z() - minChunkZ), tile);
            drawnTiles++;
        }
        File sectorFile = SectorPaths.sectorFile(sectorsDirectory, sector.coord());
        File emptyMarker = SectorPaths.emptySectorMarkerFile(sectorsDirectory, sector.coord());
        // When no tile was drawn, a small text marker is written instead of a transparent PNG, and
        // no sector image is produced.
        if (drawnTiles == 0) {
            ImageFiles.writeTextAtomically("empty: true\n", emptyMarker);
            return new SectorComposeResult(missingTiles, true, false);
        }
        // Starting from 16-pixel tiles, 1024 pixels takes six doubling rounds (16 to 32 to 64 and
        // so on up to 1024).
        BufferedImage image = mergeProgressively(level, 16, imageSize);
        ImageFiles.writePngAtomically(image, sectorFile);
        image.flush();
        // A stale empty marker from an earlier pass is removed, so a sector that now has tiles is
        // not treated as empty.
        Files.deleteIfExists(emptyMarker.toPath());
        return new SectorComposeResult(missingTiles, false, true);
    }

    public static ComposeResult composeOutputs(File runDirectory, File sectorsDirectory, MapScanResult scan,
            MapSettings settings) throws IOException {
        File mapsDirectory = new File(runDirectory, "maps");
        // isDirectory is checked again after a failed mkdirs, because the directory may have been
        // created by someone else in between.
        if (!mapsDirectory.isDirectory() && !mapsDirectory.mkdirs() && !mapsDirectory.isDirectory()) {
            throw new IOException("Could not create " + mapsDirectory.getPath());
        }
        // The configured center reaches the planner only in SQUARE mode; every other mode plans
        // around 0,0.
        int mapCenterX = settings.scanMode() == ScanMode.SQUARE ? settings.centerX() : 0;
        int mapCenterZ = settings.scanMode() == ScanMode.SQUARE ? settings.centerZ() : 0;
        List<OutputPiece> pieces = PiecePlanner.plan(scan.outputBounds(), scan.selectedChunks(), mapCenterX, mapCenterZ);
        // The last-use table is built over all pieces before any of them is handled, so deletions
        // inside the loop never remove a sector that a later piece still reads.
        Map<SectorCoord, Integer> lastUse = calculateLastSectorUse(pieces, settings.sectorSizeBlocks());
        int writtenPieces = 0;
        for (OutputPiece piece : pieces) {
            File output = new File(mapsDirectory, piece.fileName());
            if (!output.isFile()) {
                // Pieces that already exist are not composed again.
                composePiece(output, piece, sectorsDirectory, settings.sectorSizeBlocks());
            }
            writtenPieces++;
            // This runs even for pieces that were skipped because they already existed, so sector
            // files are still cleaned up when an interrupted run is repeated.
            deleteSectorsAfterLastUse(piece, lastUse, sectorsDirectory, settings.sectorSizeBlocks());
        }
        File stagedWebCopy = new File(mapsDirectory, "world-map-web.png");
        // The web copy reads the pieces from mapsDirectory, so it must be built before publishMaps
        // moves them away.
        createWebCopy(stagedWebCopy, mapsDirectory, pieces, scan.outputBounds(), settings.webCopyMaxSize());
        PublishResult publish = publishMaps(runDirectory, mapsDirectory, pieces, stagedWebCopy);
        // This is the path where publishMaps places the web copy: the run directory's parent,
        // under the same file name.
        File publishedWebCopy = new File(runDirectory.getParentFile(), stagedWebCopy.getName());
        return new ComposeResult(pieces, publish.files(), publishedWebCopy, writtenPieces, publish.deletedFiles());
    }

    /**
     * A piece need not line up with the sector grid, so each sector-sized cell is assembled from
     * the overlapping parts of up to four sectors before the merge.
     */
    private static void composePiece(File output, OutputPiece piece, File sectorsDirectory, int sectorSize)
            throws IOException {
        // Example: a 3000 by 1500 piece with 1024-block sectors gives 3 columns and 2 rows, so
        // stageCells is 4 and the staged image is 4096 pixels square.
        int columns = ceilDiv(piece.width(), sectorSize);
        int rows = ceilDiv(piece.height(), sectorSize);
        int stageCells = nextPowerOfTwo(Math.max(columns, rows));
        int stageSize = Math.multiplyExact(stageCells, sectorSize);
        Map<SectorCoord, BufferedImage> level = new HashMap<>();
        for (int localZ = 0; localZ < rows; localZ++) {
            for (int localX = 0; localX < columns; localX++) {
                int cellMinX = Math.addExact(piece.bounds().minBlockX(), Math.multiplyExact(localX, sectorSize));
                int cellMinZ = Math.addExact(piece.bounds().minBlockZ(), Math.multiplyExact(localZ, sectorSize));
                int cellMaxX = Math.min(piece.bounds().maxBlockX(), Math.addExact(cellMinX, sectorSize - 1));
                int cellMaxZ = Math.min(piece.bounds().maxBlockZ(), Math.addExact(cellMinZ, sectorSize - 1));
                MapBounds cellBounds = new MapBounds(cellMinX, cellMaxX, cellMinZ, cellMaxZ);
                // A null cell is simply left out of the map, so that quadrant stays transparent in
                // the merged image.
                BufferedImage cell = composeBaseCell(cellBounds, sectorsDirectory, sectorSize);
                if (cell != null) {
                    level.put(new SectorCoord(localX, localZ), cell);
                }
            }
        }
        BufferedImage staged = mergeProgressively(level, sectorSize, stageSize);
        BufferedImage finished = staged;
        // The staged square is cropped to the piece's real size. For the 3000 by 1500 example,
        // that is the top-left 3000 by 1500 pixels of 4096.
        if (piece.width() != stageSize || piece.height() != stageSize) {
            finished = staged.getSubimage(0, 0, piece.width(), piece.height());
        }
        ImageFiles.writePngAtomically(finished, output);
        // The subimage shares its raster with the staged image, so it is flushed separately only
        // when it is a distinct object.
        if (finished != staged) {
            finished.flush();
        }
        staged.flush();
    }

    /**
     * Returns null when none of the sectors touching the cell has a readable file. Otherwise it
     * returns a sector-sized transparent image with each sector's overlapping part drawn at its
     * block offset.
     */
    private static BufferedImage composeBaseCell(MapBounds cellBounds, File sectorsDirectory, int sectorSize)
            throws IOException {
        BufferedImage cell = null;
        Graphics2D graphics = null;
        try {
            for (SectorCoord coord : sectorsFor(cellBounds, sectorSize)) {
                File sectorFile = SectorPaths.sectorFile(sectorsDirectory, coord);
                if (!sectorFile.isFile()) {
                    continue;
                }
                BufferedImage sector = ImageIO.read(sectorFile);
                if (sector == null) {
                    continue;
                }
                if (cell == null) {
                    // The image is allocated lazily, on the first readable sector, so cells with
                    // no data cost no memory and report null.
                    cell = new BufferedImage(sectorSize, sectorSize, BufferedImage.TYPE_INT_ARGB);
                    graphics = cell.createGraphics();
                }
                drawSectorOverlap(graphics, sector, coord, cellBounds, sectorSize);
                sector.flush();
            }
            return cell;
        } finally {
            if (graphics != null) {
                graphics.dispose();
            }
        }
    }

    /**
     * Builds a quadtree bottom-up. Each round, every cell is drawn into its parent at half its
     * coordinates, and the cell size doubles until targetSize is reached. The input images are
     * flushed as they are consumed.
     */
    private static BufferedImage mergeProgressively(Map<SectorCoord, BufferedImage> initial, int initialSize,
            int targetSize) {
        // The size ratio must be a power of two: 16 to 1024 gives 64 and is accepted, while 16 to
        // 48 gives 3 and is rejected.
        if (initialSize <= 0 || targetSize < initialSize || Integer.bitCount(targetSize / initialSize) != 1) {
            throw new IllegalArgumentException("Progressive image sizes must grow by powers of two");
        }
        Map<SectorCoord, BufferedImage> current = new HashMap<>(initial);
        int cellSize = initialSize;
        while (cellSize < targetSize) {
            Map<SectorCoord, BufferedImage> next = new HashMap<>();
            int parentSize = Math.multiplyExact(cellSize, 2);
            for (Map.Entry<SectorCoord, BufferedImage> entry : current.entrySet()) {
                SectorCoord childCoord = entry.getKey();
                // Example: with cellSize 16, child (5,3) goes into parent (2,1) at pixel offset
                // (16,16), because floorMod gives 1 on both axes.
                SectorCoord parentCoord = new SectorCoord(Math.floorDiv(childCoord.x(), 2), Math.floorDiv(childCoord.z(), 2));
                BufferedImage parent = next.computeIfAbsent(parentCoord, ignored -> new BufferedImage(parentSize, parentSize,
                        BufferedImage.TYPE_INT_ARGB));
                Graphics2D graphics = parent.createGraphics();
                try {
                    int targetX = Math.floorMod(childCoord.x(), 2) * cellSize;
                    int targetZ = Math.floorMod(childCoord.z(), 2) * cellSize;
                    graphics.drawImage(entry.getValue(), targetX, targetZ, null);
                } finally {
                    graphics.dispose();
                    // Each child is flushed once it has been copied into its parent, so callers
                    // must not use the images they passed in afterwards.
                    entry.getValue().flush();
                }
            }
            current = next;
            cellSize = parentSize;
        }
        // Only the tree rooted at (0,0) is returned. When there is no input, the result is a
        // transparent image of the target size.
        BufferedImage result = current.get(new SectorCoord(0, 0));
        return result != null ? result : new BufferedImage(targetSize, targetSize, BufferedImage.TYPE_INT_ARGB);
    }

    private static int ceilDiv(int value, int divisor) {
        // The sum is computed in long so that values near Integer.MAX_VALUE do not overflow before
        // dividing. For example, 3000 and 1024 give 3.
        return Math.toIntExact(((long) value + divisor - 1L) / divisor);
    }

    /**
     * Returns the smallest power of two that is at least value: 3 gives 4, 4 gives 4, and 0 or 1
     * give 1.
     */
    private static int nextPowerOfTwo(int value) {
        int result = 1;
        while (result < value) {
            result = Math.multiplyExact(result, 2);
        }
        return result;
    }

    private static void drawSectorOverlap(Graphics2D graphics, BufferedImage sector, SectorCoord coord, MapBounds cell,
            int sectorSize) {
        // Sector coord.x covers blocks coord.x*sectorSize through that plus sectorSize-1. For
        // example, with 1024, sector -1 covers -1024 to -1.
        int sectorMinX = Math.multiplyExact(coord.x(), sectorSize);
        int sectorMinZ = Math.multiplyExact(coord.z(), sectorSize);
        int sectorMaxX = Math.addExact(sectorMinX, sectorSize - 1);
        int sectorMaxZ = Math.addExact(sectorMinZ, sectorSize - 1);
        int minX = Math.max(cell.minBlockX(), sectorMinX);
        int maxX = Math.min(cell.maxBlockX(), sectorMaxX);
        int minZ = Math.max(cell.minBlockZ(), sectorMinZ);
        int maxZ = Math.min(cell.maxBlockZ(), sectorMaxZ);
        // No overlap means nothing to draw. This happens when sectorsFor lists a sector the cell's
        // bounds do not actually reach.
        if (minX > maxX || minZ > maxZ) {
            return;
        }
        int sourceX1 = minX - sectorMinX;
        int sourceZ1 = minZ - sectorMinZ;
        // drawImage takes exclusive end corners, hence the +1. Example: a cell spanning -500 to
        // 523 and sector -1 overlap on -500 to -1, so source x runs 524 to 1024 and target x runs
        // 0 to 500.
        int sourceX2 = maxX - sectorMinX + 1;
        int sourceZ2 = maxZ - sectorMinZ + 1;
        int targetX1 = minX - cell.minBlockX();
        int targetZ1 = minZ - cell.minBlockZ();
        int targetX2 = maxX - cell.minBlockX() + 1;
        int targetZ2 = maxZ - cell.minBlockZ() + 1;
        graphics.drawImage(sector, targetX1, targetZ1, targetX2, targetZ2, sourceX1, sourceZ1, sourceX2, sourceZ2, null);
    }

    private static void createWebCopy(File output, File sourceDirectory, List<OutputPiece> pieces, MapBounds bounds,
            int maxSize) throws IOException {
        // The scale is capped at 1, so small maps are never enlarged. Example: 10000 by 6000
        // blocks with a limit of 4096 gives a scale of 0.4096 and an image of 4096 by 2458.
        double scale = Math.min(1.0D, (double) maxSize / Math.max(bounds.width(), bounds.height()));
        int width = Math.max(1, (int) Math.round(bounds.width() * scale));
        int height = Math.max(1, (int) Math.round(bounds.height() * scale));
        BufferedImage web = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = web.createGraphics();
        try {
            // Nearest-neighbour sampling keeps each output pixel an exact source colour instead of
            // a blend of neighbouring blocks.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            for (OutputPiece piece : pieces) {
                // A piece that cannot be decoded is skipped, leaving its area transparent in the
                // web copy.
                BufferedImage image = ImageIO.read(new File(sourceDirectory, piece.fileName()));
                if (image == null) {
                    continue;
                }
                drawWebOverlap(graphics, image, piece.bounds(), bounds, scale);
                image.flush();
            }
        } finally {
            graphics.dispose();
        }
        ImageFiles.writePngAtomically(web, output);
        web.flush();
    }

    private static void drawWebOverlap(Graphics2D graphics, BufferedImage image, MapBounds piece, MapBounds map,
            double scale) {
        int minX = Math.max(piece.minBlockX(), map.minBlockX());
        int maxX = Math.min(piece.maxBlockX(), map.maxBlockX());
        int minZ = Math.max(piece.minBlockZ(), map.minBlockZ());
        int maxZ = Math.min(piece.maxBlockZ(), map.maxBlockZ());
        if (minX > maxX || minZ > maxZ) {
            return;
        }
        int sourceX1 = minX - piece.minBlockX();
        int sourceZ1 = minZ - piece.minBlockZ();
        int sourceX2 = maxX - piece.minBlockX() + 1;
        int sourceZ2 = maxZ - piece.minBlockZ() + 1;
        // Offsets are subtracted in long to avoid int overflow with far-apart coordinates. Each
        // edge is rounded on its own, so neighbouring pieces meet without gaps.
        int targetX1 = (int) Math.round((minX - (long) map.minBlockX()) * scale);
        int targetZ1 = (int) Math.round((minZ - (long) map.minBlockZ()) * scale);
        int targetX2 = (int) Math.round((maxX - (long) map.minBlockX() + 1L) * scale);
        int targetZ2 = (int) Math.round((maxZ - (long) map.minBlockZ() + 1L) * scale);
        graphics.drawImage(image, targetX1, targetZ1, targetX2, targetZ2, sourceX1, sourceZ1, sourceX2, sourceZ2, null);
    }

    /**
     * Later pieces overwrite earlier entries, so each sector maps to the index of the last piece
     * in list order that touches it.
     */
    private static Map<SectorCoord, Integer> calculateLastSectorUse(List<OutputPiece> pieces, int sectorSize) {
        Map<SectorCoord, Integer> lastUse = new HashMap<>();
        for (OutputPiece piece : pieces) {
            for (SectorCoord coord : sectorsFor(piece.bounds(), sectorSize)) {
                lastUse.put(coord, piece.index());
            }
        }
        return lastUse;
    }

    private static void deleteSectorsAfterLastUse(OutputPiece piece, Map<SectorCoord, Integer> lastUse,
            File sectorsDirectory, int sectorSize) throws IOException {
        for (SectorCoord coord : sectorsFor(piece.bounds(), sectorSize)) {
            // A sector is deleted only by the piece recorded as its last user; sectors outside the
            // table default to -1.
            if (lastUse.getOrDefault(coord, -1) != piece.index()) {
                continue;
            }
            Files.deleteIfExists(SectorPaths.sectorFile(sectorsDirectory, coord).toPath());
            Files.deleteIfExists(SectorPaths.emptySectorMarkerFile(sectorsDirectory, coord).toPath());
        }
    }

    /**
     * floorDiv rounds toward negative infinity, so block -1 falls in sector -1 and block 1023 in
     * sector 0. Results are listed row by row (z outer, x inner), and the list is immutable.
     */
    static List<SectorCoord> sectorsFor(MapBounds bounds, int sectorSize) {
        int minX = Math.floorDiv(bounds.minBlockX(), sectorSize);
        int maxX = Math.floorDiv(bounds.maxBlockX(), sectorSize);
        int minZ = Math.floorDiv(bounds.minBlockZ(), sectorSize);
        int maxZ = Math.floorDiv(bounds.maxBlockZ(), sectorSize);
        ArrayList<SectorCoord> result = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z++) {
            for (int x = minX; x <= maxX; x++) {
                result.add(new SectorCoord(x, z));
            }
        }
        return List.copyOf(result);
    }

    private static PublishResult publishMaps(File runDirectory, File mapsDirectory, List<OutputPiece> pieces,
            File webCopy) throws IOException {
        File outputDirectory = runDirectory.getParentFile();
        List<File> staged = new ArrayList<>();
        for (OutputPiece piece : pieces) {
            staged.add(new File(mapsDirectory, piece.fileName()));
        }
        staged.add(webCopy);
        Set<String> expectedNames = new HashSet<>();
        List<File> published = new ArrayList<>();
        for (File file : staged) {
            expectedNames.add(file.getName());
            File target = new File(outputDirectory, file.getName());
            // Each staged file, including the web copy, is moved into the run directory's parent
            // under its own name.
            ImageFiles.moveAtomically(file, target);
            published.add(target);
        }
        // expectedNames protects the files just published from the cleanup of older world-map
        // images.
        int deleted = deleteObsoleteProducts(outputDirectory, expectedNames, runDirectory);
        // The emptied run directory is deleted last, and its removed entries are added to the
        // deleted count.
        deleted += Math.toIntExact(ImageFiles.deleteTree(runDirectory));
        return new PublishResult(List.copyOf(published), deleted);
    }

    private static int deleteObsoleteProducts(File outputDirectory, Set<String> expectedNames, File activeRunDirectory)
            throws IOException {
        int deleted = 0;
        File[] files = outputDirectory.listFiles();
        // listFiles returns null when the path is not a readable directory, in which case nothing
        // is deleted.
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            String name = file.getName();
            // Any world-map*.png not published in this pass counts as obsolete, including pieces
            // left from an earlier, larger layout.
            if (file.isFile() && name.startsWith("world-map") && name.endsWith(".png") && !expectedNames.contains(name)) {
                if (Files.deleteIfExists(file.toPath())) {
                    deleted++;
                }
            }
            if (file.isFile() && name.equals("latest.yml")) {
                if (Files.deleteIfExists(file.toPath())) {
                    deleted++;
                }
            }
            // Directories named like earlier runs are removed with their contents, but the
            // directory of the run being published is kept.
            if (file.isDirectory() && !file.equals(activeRunDirectory) && LEGACY_RUN_DIRECTORY.matcher(name).matches()) {
                deleted += Math.toIntExact(ImageFiles.deleteTree(file));
            }
        }
        return deleted;
    }

    private record PublishResult(List<File> files, int deletedFiles) {
    }
}
