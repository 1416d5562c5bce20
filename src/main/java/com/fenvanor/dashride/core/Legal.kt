package com.fenvanor.dashride.core

import android.content.Context
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.fenvanor.dashride.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Términos de uso y aviso de privacidad de DashRide (texto en res/raw/terminos). */
object Legal {
    /** Versión actual de los términos. */
    const val TERMS_VERSION = 1

    /**
     * Reads the whole raw resource into memory and decodes it as UTF-8.
     */
    fun text(ctx: Context): String =
        ctx.resources.openRawResource(R.raw.terminos).use { it.readBytes().toString(Charsets.UTF_8) }

    /** Muestra los términos completos en un diálogo con scroll. */
    fun show(ctx: Context) {
        // Converts 20dp to pixels. At density 2.0 this is 40px, and the top padding is half of
        // that.
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        val tv = TextView(ctx).apply {
            text = text(ctx)
            textSize = 14f
            setTextIsSelectable(true)
            setPadding(pad, pad / 2, pad, pad)
            setLineSpacing(0f, 1.15f)
        }
        MaterialAlertDialogBuilder(ctx)
            .setTitle("Términos y privacidad")
            .setView(ScrollView(ctx).apply { addView(tv) })
            .setPositiveButton("Cerrar", null)
            .show()
    }
}
