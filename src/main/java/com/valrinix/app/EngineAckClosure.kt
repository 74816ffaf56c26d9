package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// ─── زمان‌بندی ack: بعد از تأخیر، ackهای در صف فرستاده می‌شوند ───
internal class EngineAckClosure(private val delayMs: Long) : suspend (CoroutineScope) -> Unit {
    /**
     * Waits the full delay before sending, so acks queued during that window go out together in
     * one call.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // If this coroutine is cancelled during the delay, sendAcks is never called.
        delay(delayMs)
        Engine.sendAcks()
    }
}
