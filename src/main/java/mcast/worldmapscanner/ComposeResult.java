/*
 * Immutable record returning a composition's pieces, published files, web copy and counts
 * together.
 */
package mcast.worldmapscanner;

import java.io.File;
import java.util.List;

public record ComposeResult(
        List<OutputPiece> pieces,
        List<File> publishedFiles,
        File webCopy,
        int writtenPieces,
        long deletedWorkingFiles
) {
}
