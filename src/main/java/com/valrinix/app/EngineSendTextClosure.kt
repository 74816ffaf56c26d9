package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/* ---------- sending ---------- */
internal class EngineSendTextClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Flushes all queued texts, not only the message that triggered this call.
        Engine.flushTexts()
    }
}
