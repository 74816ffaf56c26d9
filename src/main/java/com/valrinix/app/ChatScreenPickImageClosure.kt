/*
 * Coroutine body for the image picker; it differs from the file picker only in passing true to
 * Engine.sendUri.
 */
package com.valrinix.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Sends the picked image; the reply target is cleared only when sending succeeded.
internal class ChatScreenPickImageClosure(
    private val convo: String, private val uri: Uri,
    private val sending: MutableState<Boolean>, private val replyTo: MutableState<Msg?>,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The current reply target is read at send time, and sending stays true until the call
        // returns.
        sending.value = true
        error.value = Engine.sendUri(convo, uri, true, replyTo.value)
        if (error.value == null) replyTo.value = null
        sending.value = false
    }
}
