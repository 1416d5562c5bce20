/*
 * Opens the Discord invite link in whichever app handles it, and shows the URL in a long toast if
 * starting that activity throws.
 */
package com.fenvanor.dashride.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Soporte DashRide: comunidad de Discord. */
object Support {
    const val DISCORD_URL = "https://discord.gg/example-invite"

    fun openDiscord(ctx: Context) {
        try {
            // NEW_TASK allows starting from a non-Activity context, such as the application
            // context.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(DISCORD_URL))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(ctx, "Abre $DISCORD_URL en tu navegador", Toast.LENGTH_LONG).show()
        }
    }
}
