package app.map.grab;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Caché en memoria de los mosaicos decodificados.
 */
public final class BitmapCache extends LruCache<String, Bitmap> {

    /**
     * sizeOf is not overridden, so each bitmap counts as 1 and maxSize is a number of tiles.
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }
}
