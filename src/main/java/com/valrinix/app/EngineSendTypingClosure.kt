/*
 * Sends a typing indicator for a conversation, using the group call for groups.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/* Typing failures are ignored. */
internal class EngineSendTypingClosure(
    private val convo: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Other conversations get a sig_typing signal carrying 1.
            if (Engine.isGroup(convo)) Api.typing(convo) else Api.signal(convo, "sig_typing", "1")
        } catch (e: Exception) {
        }
    }
}
