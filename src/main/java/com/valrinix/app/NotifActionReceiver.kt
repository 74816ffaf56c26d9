/*
 * Takes notification quick-action broadcasts, reads the conversation key and any typed reply, and
 * hands the work to Engine on its coroutine scope; goAsync keeps the broadcast alive until that
 * work ends.
 */
package com.valrinix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.launch

/** Handles notification quick actions: inline reply and mark-as-read. */
class NotifActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a "convo" extra is dropped before any setup.
        val convo = intent.getStringExtra("convo") ?: return
        Engine.init(context)
        if (Api.token == null) return // logged out → nothing to do
        val pend = goAsync()          // keep the broadcast alive until the async work finishes
        Engine.scope.launch {
            try {
                when (intent.action) {
                    NotifActions.REPLY -> {
                        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(NotifActions.KEY_TEXT)
                            ?.toString()?.trim()
                        // Blank or whitespace-only replies are ignored, and longer text is cut to
                        // its first 4000 characters.
                        if (!text.isNullOrEmpty()) Engine.replyFromNotification(convo, text.take(4000))
                    }
                    NotifActions.READ -> Engine.readFromNotification(convo)
                }
            } catch (_: Exception) {
            } finally {
                pend.finish()
            }
        }
    }
}
