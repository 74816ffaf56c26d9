package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineSendVoiceClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Flushes the whole pending file queue, voice notes included.
        Engine.flushFiles()
    }
}
