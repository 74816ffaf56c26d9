/*
 * When the effect is disposed, cancels any recorder still held and then sets the shared state to
 * null, so the old recorder is no longer referenced.
 */
package com.valrinix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class ChatScreenCancelRecorderOnDispose(private val recorderState: MutableState<VoiceRecorder?>) :
    DisposableEffectResult {
    override fun dispose() {
        val current = recorderState.value
        if (current != null) {
            current.cancel()
        }
        recorderState.value = null
    }

}
