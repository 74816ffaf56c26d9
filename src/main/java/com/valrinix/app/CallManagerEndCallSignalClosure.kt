package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Sends the end-of-call signal named by kind; failures are ignored because teardown proceeds
 * regardless.
 */
internal class CallManagerEndCallSignalClosure(
    private val cur: CallState,
    private val kind: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try { CallManager.sendSignal(cur.peer, kind, JSONObject().put("callId", cur.callId)) } catch (_: Exception) {}
    }
}
