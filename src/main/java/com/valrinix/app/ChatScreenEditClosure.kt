package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Applies an edit and stores the engine's returned error text.
internal class ChatScreenEditClosure(
    private val msg: Msg,
    private val newText: String,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * msg and newText are fixed at construction; later input changes do not affect this edit.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A null return clears any previous error shown to the user.
        error.value = Engine.editMessage(msg, newText)
    }
}
