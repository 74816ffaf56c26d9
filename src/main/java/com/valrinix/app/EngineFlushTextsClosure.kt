package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** Flushes the pending text outbox. */
internal class EngineFlushTextsClosure : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception from flushTexts propagates to the calling coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the text outbox is flushed here; files go through EngineFlushFilesClosure.
        Engine.flushTexts()
    }
}
