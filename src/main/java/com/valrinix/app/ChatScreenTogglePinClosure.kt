package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Unpins the message if it is the pinned one, otherwise pins it.
internal class ChatScreenTogglePinClosure(
    private val convo: String,
    private val pinnedId: Long?,
    private val it: Any?,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast throws if the value is not a Msg.
        val target = it as Msg
        // Whatever pinMessage returns replaces the error text; passing null clears the pin.
        errorState.value = Engine.pinMessage(convo, if (pinnedId == target.id) null else target.id)
    }
}
