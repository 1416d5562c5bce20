package app.cache;

import app.map.grab.BitmapCache;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Raster street tiles, cached on disk (under tiles-esri in the cache directory) and in memory. The
 * map renderer looks tiles up in memory and queues a TileLoadTask for a missing one; pending holds
 * the keys being fetched and failures the time until which a failed key is not fetched again.
 */
public final class TileCache {
    public final File cacheDir;
    /** Decoded tiles, 80 entries. */
    public final BitmapCache memory = new BitmapCache(80);
    public final Set<String> pending = Collections.synchronizedSet(new LinkedHashSet<>());
    public final Map<String, Long> failures = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Two workers cap concurrent fetches; further tiles wait in the queue. */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    public TileCache(File dir) {
        File tiles = new File(dir, "tiles-esri");
        tiles.mkdirs();
        this.cacheDir = tiles;
    }
}
