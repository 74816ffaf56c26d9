package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// ── Outbox ticker ───────────────────────────────────────────────────────────
// Every 10 seconds, while the scope is active, flushes the outbox if connected,
// logged in and the outbox is not empty.
internal class EngineStartOutboxTickerClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Checked before the first wait as well, so a cancelled scope never starts the loop.
        if (!scope.isActive) return
        delay(10_000)
        while (true) {
            if (Engine.connected.value == true && Api.token != null
                && Engine.db.outbox().isNotEmpty()) Engine.flushAll()
            if (!scope.isActive) break
            delay(10_000)
        }
    }
}
