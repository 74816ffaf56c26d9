package com.valrinix.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import org.webrtc.SessionDescription

/**
 * Coroutine body that answers an incoming offer; any exception from any step ends the call, with a
 * user-facing error unless the setup was cancelled.
 */
internal class CallManagerAcceptClosure(
    private val state: CallState,
    private val offer: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            CallManager.turnInfo = CallManager.fetchTurn()
            val f = CallManager.ensureFactory()
            CallManager.setupAudioMode(state.speaker)
            CallManager.startCallService(state.video && CallManager.hasCamera())
            val p = CallManager.createPeer(f, state.video)
            // The offer must be applied before ICE flushing and before creating the answer, which
            // needs a remote description.
            CallManager.setRemote(p, SessionDescription(SessionDescription.Type.OFFER, offer))
            // Set under the lock so candidates arriving concurrently see a consistent flag before
            // flushIce drains queued ones.
            synchronized(CallManager.lock) { CallManager.remoteSet = true }
            CallManager.flushIce(state.callId)
            val ans = CallManager.createAnswer(p)
            CallManager.setLocal(p, ans)
            CallManager.sendSignal(state.peer, "sig_accept", JSONObject().put("callId", state.callId).put("sdp", ans.description))
        } catch (e: Exception) {
            // A cancelled setup ends the call without an error note and stays cancelled.
            CallManager.endCall(if (e is CancellationException) "" else "خطا در اتصال تماس", true)
            if (e is CancellationException) throw e
        }
    }
}
