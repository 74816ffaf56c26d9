/*
 * Coroutine body that runs the engine's file outbox flush, Engine.flushFiles.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineFlushFilesClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Engine.flushFiles()
    }
}
