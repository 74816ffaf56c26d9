/*
 * Downloads the voice message's media, then toggles its playback by message id, or shows a retry
 * toast when no local path comes back.
 */
package com.valrinix.app

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenVoiceContentClosure(
    private val m: Msg, private val ctx: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val path = Engine.downloadMedia(m)
        if (path != null) VoicePlayer.toggle(m.id, path)
        else Toast.makeText(ctx, "دریافت پیام صوتی ناموفق بود؛ دوباره بزنید", Toast.LENGTH_SHORT).show()
    }
}
