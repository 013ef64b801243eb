package mcast.worldmapscanner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Writes go to a temporary file beside the target and are then moved over it, so a reader or a
 * resumed run never sees a half-written file.
 */
public final class ImageFiles {
    /**
     * Ends the name of every temporary file, so deleteTemporaryFiles can find those an interrupted
     * write left behind.
     */
    private static final String TEMPORARY_SUFFIX = ".tmp";

    private ImageFiles() {
    }

    /**
     * If the image write throws, the temporary file stays behind under its .tmp name and the
     * target is untouched; deleteTemporaryFiles removes the leftover.
     */
    public static void writePngAtomically(BufferedImage image, File target) throws IOException {
        File temporary = createTemporaryFile(target);
        ImageIO.write(image, "png", temporary);
        moveAtomically(temporary, target);
    }

    public static void writeTextAtomically(String text, File target) throws IOException {
        File temporary = createTemporaryFile(target);
        Files.writeString(temporary.toPath(), text, StandardCharsets.UTF_8);
        moveAtomically(temporary, target);
    }

    /**
     * Replaces an existing target in one step.
     */
    public static void moveAtomically(File source, File target) throws IOException {
        // ATOMIC_MOVE fails rather than falling back to a copy, which is why temporary files are
        // made in the target's own folder.
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the folder and everything in it, and returns how many files it deleted; a missing
     * folder gives 0.
     */
    public static long deleteTree(File directory) throws IOException {
        // A missing folder counts as nothing deleted.
        if (!directory.exists()) {
            return 0L;
        }
        long deletedFiles = 0L;
        // Deepest paths first, so each folder is empty by the time it is deleted.
        for (Path path : walk(directory).stream().sorted(Comparator.reverseOrder()).toList()) {
            // Tested before deleting, since a deleted path can no longer be tested; folders are
            // deleted but not counted.
            boolean file = Files.isRegularFile(path);
            Files.delete(path);
            if (file) {
                deletedFiles++;
            }
        }
        return deletedFiles;
    }

    /**
     * A missing path or a plain file is left alone; folders stay and only matching files go.
     */
    public static void deleteTemporaryFiles(File directory) throws IOException {
        if (!directory.isDirectory()) {
            return;
        }
        for (Path path : walk(directory)) {
            if (Files.isRegularFile(path) && path.getFileName().toString().endsWith(TEMPORARY_SUFFIX)) {
                Files.delete(path);
            }
        }
    }

    /**
     * Tiles go into region folders that nothing else creates, so missing parents are created here.
     * The file is only named, not created, so the image gets the usual permissions rather than
     * those of a private temporary file.
     */
    private static File createTemporaryFile(File target) throws IOException {
        // The absolute form gives a bare file name a parent, which getParentFile on the name alone
        // would not.
        File parent = target.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        // A random part per call keeps two writes to one target from sharing a temporary file,
        // e.g. ".c.0.0.png-<random>.tmp".
        return new File(parent, "." + target.getName() + "-" + UUID.randomUUID() + TEMPORARY_SUFFIX);
    }

    private static List<Path> walk(File directory) throws IOException {
        // Copied to a list and closed here, so no directory handle stays open and later deletes
        // cannot disturb the walk.
        try (Stream<Path> paths = Files.walk(directory.toPath())) {
            return paths.toList();
        }
    }
}
