/*
 * Coroutine body that calls Engine.deleteForAll on the message and stores its result, null
 * included, in the error state.
 */
package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenDeleteForAllClosure(
    private val r: Msg,
    private val error: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        error.value = Engine.deleteForAll(r)
    }
}
