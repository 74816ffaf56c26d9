/*
 * Replies busy to an invite by sending sig_reject with its call id; any send failure is swallowed,
 * so the reply is best-effort.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class CallManagerOnInviteClosure(
    private val from: String,
    private val callId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try { CallManager.sendSignal(from, "sig_reject", JSONObject().put("callId", callId).put("reason", "busy")) } catch (_: Exception) {}
    }
}
