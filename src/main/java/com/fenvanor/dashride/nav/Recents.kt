/*
 * Stores up to eight recent places, newest first, as a JSON array in private shared preferences;
 * add reads through load, drops nearby duplicates and writes the list back.
 */
package com.fenvanor.dashride.nav

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object Recents {
    private const val PREFS = "dashride_recents"
    private const val KEY = "places"
    private const val MAX = 8

    /**
     * Any parse error gives an empty list; exact is not stored, so every loaded place comes back
     * with exact set to false.
     */
    fun load(ctx: Context): List<Place> = runCatching {
        val arr = JSONArray(ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Place(o.getString("n"), LatLng(o.getDouble("a"), o.getDouble("o")), o.optString("c"))
        }
    }.getOrDefault(emptyList())

    fun add(ctx: Context, p: Place) {
        // A place with this name is never recorded.
        if (p.name == "Punto en el mapa") return
        // Stored entries within 30 m of p are replaced by it; with eight stored and none nearby, p
        // plus the first seven are kept.
        val all = (listOf(p) + load(ctx).filter { Geo.distance(it.location, p.location) > 30.0 }).take(MAX)
        val arr = JSONArray()
        all.forEach { arr.put(JSONObject().put("n", it.name).put("a", it.location.lat).put("o", it.location.lon).put("c", it.city)) }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, arr.toString()).apply()
    }
}
