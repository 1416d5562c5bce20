/*
 * Loads one raster tile into the TileCache's memory cache. It reads a disk copy named after the
 * key when one exists and is not empty; otherwise it downloads the bytes and writes them to disk
 * first. Any exception stores a retry time 15 s ahead in failures. The key is removed from pending
 * in every case, so the tile can be requested again.
 */
package app.map.grab;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Map;
import java.util.Set;

import app.geocoding.GeocodeService;
import app.cache.TileCache;
import kotlin.io.FilesKt;

public final class TileLoadTask implements Runnable {
    public final TileCache owner;
    public final String key;
    public final int zoom;
    public final int row;
    public final int column;

    public TileLoadTask(TileCache owner, String key, int zoom, int row, int column) {
        this.owner = owner;
        this.key = key;
        this.zoom = zoom;
        this.row = row;
        this.column = column;
    }

    @Override
    public final void run() {
        int zoom = this.zoom;
        int row = this.row;
        int column = this.column;
        TileCache owner = this.owner;
        Set pending = (Set) owner.pending;
        String key = this.key;
        try {
            byte[] b;
            File file = new File((File) owner.cacheDir, key + ".img");
            // A zero-length file counts as missing and is downloaded again.
            if (file.exists() && file.length() > 0)
                b = FilesKt.readBytes(file);
            else {
                // The URL path orders the parts as zoom, row, column.
                b = GeocodeService.fetch("https://server.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer/tile/" + zoom + "/" + row + "/" + column);
                File parent = file.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                FilesKt.writeBytes(file, b);
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(b, 0, b.length);
            // Bytes that do not decode leave no cache entry and no failure record, and the file
            // stays on disk for the next request.
            if (bmp != null)
                ((BitmapCache) owner.memory).put(key, bmp);
        } catch (Exception e) {
            Map failed = (Map) owner.failures;
            failed.put(key, System.currentTimeMillis() + 15000L);
        } finally {
            pending.remove(key);
        }
    }
}
