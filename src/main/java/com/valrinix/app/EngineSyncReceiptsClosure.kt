package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** رسیدهای تحویل/خواندن را با تأخیر کوتاه هماهنگ کن. */
internal class EngineSyncReceiptsClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits 2.5 seconds so receipts from a burst of messages are synced in one call.
        delay(2500)
        Engine.syncReceipts()
    }
}
