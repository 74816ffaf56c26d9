package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** Flushes the pending text outbox. */
internal class EngineFlushAllClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the text outbox is flushed here; files go through the second closure.
        Engine.flushTexts()
    }
}
