/*
 * Coroutine body that sends a picked file to the conversation, passing false as sendUri's third
 * argument where the image picker passes true.
 */
package com.valrinix.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenPickFileClosure(
    private val convo: String,
    private val uri: Uri,
    private val sending: MutableState<Boolean>,
    private val replyTo: MutableState<Msg?>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // sending is true for the whole call and is reset after it, whatever the result.
        sending.value = true
        error.value = Engine.sendUri(convo, uri, false, replyTo.value)
        // The reply target is cleared only when the send succeeded
        if (error.value == null) {
            replyTo.value = null
        }
        sending.value = false
    }
}
