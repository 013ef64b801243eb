/*
 * Tests ImageFiles against a JUnit temporary folder. The checks are that atomic writes create
 * missing parent folders, replace an existing target and leave no temporary file behind. They also
 * check that deleteTree counts only regular files and returns 0 once the folder is gone, and that
 * deleteTemporaryFiles removes only the .tmp leftovers while keeping the folders they sit in.
 * fileNames walks the whole folder, so a stray file at any depth would show up in its list.
 */
package mcast.worldmapscanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageFilesTest {
    @TempDir
    File folder;

    @Test
    void writesCreateMissingFoldersAndLeaveNoTemporaryFile() throws IOException {
        // Neither tiles nor its region folder exists yet, so the write itself must create both.
        File tile = new File(folder, "tiles/r.-1.0/c.-1.0.png");
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        // One known opaque pixel shows that the PNG round trip keeps colour and alpha exactly.
        image.setRGB(3, 4, 0xff336699);
        ImageFiles.writePngAtomically(image, tile);
        File marker = new File(folder, "sectors/0.0.empty");
        // The second write over the same marker checks that the final move replaces an existing
        // file.
        ImageFiles.writeTextAtomically("old", marker);
        ImageFiles.writeTextAtomically("empty: true\n", marker);

        assertEquals(0xff336699, ImageIO.read(tile).getRGB(3, 4));
        assertEquals("empty: true\n", Files.readString(marker.toPath()));
        // Only the two targets are left; a temporary file from any of the three writes would add a
        // third name.
        assertEquals(List.of("0.0.empty", "c.-1.0.png"), fileNames());
    }

    @Test
    void deleteTreeCountsTheFilesItDeleted() throws IOException {
        File run = new File(folder, "run");
        Files.createDirectories(new File(run, ".working/tiles/r.0.0").toPath());
        Files.writeString(new File(run, "a.png").toPath(), "a");
        Files.writeString(new File(run, ".working/b.png").toPath(), "b");
        Files.writeString(new File(run, ".working/tiles/r.0.0/c.0.0.png").toPath(), "c");

        // The count is 3 because only regular files count; the four folders run, .working, tiles
        // and r.0.0 are deleted uncounted.
        assertEquals(3, ImageFiles.deleteTree(run));
        assertFalse(run.exists());
        // The folder is gone now, so the exists check returns 0 instead of walking.
        assertEquals(0, ImageFiles.deleteTree(run));
    }

    @Test
    void deleteTemporaryFilesRemovesOnlyTheLeftoversOfCutOffWrites() throws IOException {
        Files.createDirectories(new File(folder, "tiles/r.0.0").toPath());
        // The name has the shape createTemporaryFile gives: a dot, the target name, a dash, an id
        // and .tmp.
        Files.writeString(new File(folder, "tiles/r.0.0/.c.0.0.png-1234.tmp").toPath(), "half");
        Files.writeString(new File(folder, "tiles/r.0.0/c.1.0.png").toPath(), "whole");

        ImageFiles.deleteTemporaryFiles(folder);
        assertEquals(List.of("c.1.0.png"), fileNames());
        // Emptying the region folder of its leftover must not remove the folder.
        assertTrue(new File(folder, "tiles/r.0.0").isDirectory());
    }

    private List<String> fileNames() throws IOException {
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).map(path -> path.getFileName().toString()).sorted().toList();
        }
    }
}
