package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Unpins the message if it is the pinned one, otherwise pins it.
internal class ChatScreenTogglePinClosure(
    private val convo: String,
    private val pinnedId: Long?,
    private val msg: Msg,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Example: pinnedId 5 with msg.id 5 passes null; pinnedId null or 4 with msg.id 5 passes 5.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Whatever pinMessage returns replaces the error text; passing null clears the pin.
        errorState.value = Engine.pinMessage(convo, if (pinnedId == msg.id) null else msg.id)
    }
}
