package com.fenvanor.dashride

import android.content.Context
import android.content.SharedPreferences

/** Presets and persisted settings. */
object Prefs {
    /**
     * Every setting, including the bike credentials, lives in this one private file.
     */
    private const val F = "dashride"
    fun of(ctx: Context): SharedPreferences = ctx.getSharedPreferences(F, Context.MODE_PRIVATE)

    // PC mode is always off; the stored flag is written but never read.
    fun pcMode(ctx: Context) = false
    /**
     * Stored only; pcMode ignores it.
     */
    fun setPcMode(ctx: Context, v: Boolean) { of(ctx).edit().putBoolean("pc_mode", v).apply() }

    // Package IDs of the allowed apps.
    fun allowedApps(ctx: Context): Set<String> = of(ctx).getStringSet("apps", emptySet())!!
    /**
     * Replaces the whole set instead of merging into it.
     */
    fun setAllowedApps(ctx: Context, v: Set<String>) = of(ctx).edit().putStringSet("apps", v).apply()

    // Persisted mirror state: mode + zoom.
    fun mirrorMode(ctx: Context) = of(ctx).getInt("mirror_mode", 0)
    /**
     * Mode 0 and zoom 1 apply until setMirror is first called.
     */
    fun mirrorZoom(ctx: Context) = of(ctx).getFloat("mirror_zoom", 1f)
    fun setMirror(ctx: Context, mode: Int, zoom: Float) =
        of(ctx).edit().putInt("mirror_mode", mode).putFloat("mirror_zoom", zoom).apply()

    // Call relay setting, default on.
    fun relayCalls(ctx: Context) = of(ctx).getBoolean("calls", true)
    /**
     * Unset means relaying is on.
     */
    fun setRelayCalls(ctx: Context, v: Boolean) = of(ctx).edit().putBoolean("calls", v).apply()
}
