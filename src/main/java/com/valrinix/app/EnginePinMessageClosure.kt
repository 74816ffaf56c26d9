package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** Pin/unpin (null) a message in the conversation; the local pins
 *  are updated only after the server accepted it. */
internal class EnginePinMessageClosure(
    private val convo: String,
    private val messageId: Long?,
) : suspend (CoroutineScope) -> String? {
    /**
     * A null messageId unpins on the server too. The scope argument is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            // Throws on rejection, which skips the local update below.
            Api.pin(convo, messageId)
            // A null id removes the conversation's pin; otherwise it replaces any earlier pin for
            // that conversation.
            Engine.pins.value = if (messageId == null) Engine.pins.value - convo else Engine.pins.value + (convo to messageId)
            null
        } catch (e: Exception) {
            // On any failure Engine.pins keeps the previous pin for this conversation.
            Engine.errText(e)
        }
    }
}
