package com.valrinix.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Builds the notification quick-action PendingIntents: Reply (inline text) and Mark-as-read,
 *  targeting NotifActionReceiver explicitly. */
object NotifActions {
    const val REPLY = "com.valrinix.app.action.REPLY"
    const val READ = "com.valrinix.app.action.READ"
    const val KEY_TEXT = "text"

    /** @param action REPLY or READ; the request code derives from it and [convo].
        @param convo conversation key passed to the receiver as the "convo" extra. */
    fun pending(ctx: Context, action: String, convo: String): PendingIntent {
        // Explicit component, so the broadcast reaches only NotifActionReceiver.
        val i = Intent(ctx, NotifActionReceiver::class.java)
            .setAction(action)
            .putExtra("convo", convo)
        // Reply must stay mutable so RemoteInput can add the typed text.
        val mut = if (action == REPLY) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        // The request code from action plus convo gives each action and conversation its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        return PendingIntent.getBroadcast(
            ctx,
            (action + convo).hashCode(),
            i,
            PendingIntent.FLAG_UPDATE_CURRENT or mut,
        )
    }
}
