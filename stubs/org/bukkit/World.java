// Stand-in for Paper's API (not Paper): only the members that the plug-in calls.
package org.bukkit;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface World {
    String getName();

    UUID getUID();

    Environment getEnvironment();

    int getMinHeight();

    int getMaxHeight();

    int getSeaLevel();

    File getWorldFolder();

    boolean isChunkLoaded(int x, int z);

    /** Completes with null when generate is false and the chunk is not stored. */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    boolean unloadChunk(int x, int z, boolean save);

    enum Environment {
        NORMAL
    }
}
