package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Calls pinMessage for the conversation with no message and stores the returned error text.
internal class ChatScreenUnpinClosure(
    private val convo: String,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused. A null result also clears any earlier error text in the state.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Passing null as the message is how the pinned message is cleared; the error replaces any
        // earlier one.
        error.value = Engine.pinMessage(convo, null)
    }
}
