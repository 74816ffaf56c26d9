package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineReplyFromNotificationClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Sends any queued texts, including the reply just entered.
        Engine.flushTexts()
    }
}
