package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineSendLocationClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only flushes the pending text queue, so location messages must already be queued as
        // texts.
        Engine.flushTexts()
    }
}
