package com.fenvanor.dashride.render

import android.graphics.Bitmap
import android.util.LruCache

/** In-memory LRU of decoded tiles, 80 entries. */
internal class MemCache : LruCache<String, Bitmap>(80)
