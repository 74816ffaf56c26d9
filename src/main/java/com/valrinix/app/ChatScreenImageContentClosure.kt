/*
 * Coroutine body that calls Engine.downloadMedia for the message and ignores any result.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class ChatScreenImageContentClosure(private val m: Msg) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { Engine.downloadMedia(m) }
}
