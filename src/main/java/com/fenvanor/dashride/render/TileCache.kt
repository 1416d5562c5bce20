package com.fenvanor.dashride.render

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.fenvanor.dashride.nav.Http

import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Raster street tiles from Esri, cached on disk and in memory. */
class TileCache(cacheDir: File) {
    private val dir = File(cacheDir, "tiles-esri").apply { mkdirs() }
    private val mem = MemCache()
    private val pending = Collections.synchronizedSet(LinkedHashSet<String>())
    // 15 s back-off after a failed fetch.
    private val failed = Collections.synchronizedMap(LinkedHashMap<String, Long>())
    /**
     * Two workers cap concurrent fetches, and further tiles wait in the queue.
     */
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)

    /** Returns the tile if cached in memory, else kicks off the fetch and returns null. */
    fun get(z: Int, x: Int, y: Int): Bitmap? {
        // x wraps around the globe: at z=2 (n=4), x=-1 becomes 3 and x=5 becomes 1. y does not
        // wrap.
        val n = 1 shl z; val xi = ((x % n) + n) % n
        if (y < 0 || y >= n) return null
        // The key uses the wrapped x, so wrapped requests share one memory entry and one disk
        // file.
        val key = "$z/$xi/$y"
        mem.get(key)?.let { return it }
        // A tile already being fetched is not queued again by repeated calls.
        if (pending.contains(key)) return null
        // A failed tile is not retried until 15 s after its failure.
        if ((failed[key] ?: 0L) > System.currentTimeMillis()) return null
        pending.add(key)
        pool.execute {
            try {
                val f = File(dir, "$key.img")
                // An empty file counts as missing, so the tile is downloaded again.
                val bytes = if (f.exists() && f.length() > 0) f.readBytes()
                else Http.get("https://server.arcgisonline.com/ArcGIS/rest/services/" +
                        "World_Street_Map/MapServer/tile/$z/$y/$xi")
                        .also { f.parentFile?.mkdirs(); val t = File(f.path + ".tmp"); t.writeBytes(it); t.renameTo(f) }
                // Bytes that do not decode are not cached: the file is deleted and the tile fails
                // like a download, so it is downloaded again after the back-off.
                mem.put(key, BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: run { f.delete(); throw IOException("tile $key does not decode") })
            } catch (e: Exception) {
                failed[key] = System.currentTimeMillis() + 15_000
            } finally { pending.remove(key) }
        }
        return null
    }
}
