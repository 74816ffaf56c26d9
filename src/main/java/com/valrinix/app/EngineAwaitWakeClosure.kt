package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** منتظر یک wake از کانال می‌ماند. */
internal class EngineAwaitWakeClosure : suspend (CoroutineScope) -> Unit {
    /**
     * Returns after one value is received. Receiving on a closed channel throws.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until something is sent on Engine.wake.
        Engine.wake.receive()
    }
}
