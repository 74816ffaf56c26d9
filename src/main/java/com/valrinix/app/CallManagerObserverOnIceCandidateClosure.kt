package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import org.webrtc.IceCandidate

/**
 * Forwards one local ICE candidate to the peer as a sig_ice message; send errors are dropped.
 */
internal class CallManagerObserverOnIceCandidateClosure(
    private val peer: String,
    private val callId: String,
    private val c: IceCandidate
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            CallManager.sendSignal(peer, "sig_ice", JSONObject()
                .put("callId", callId).put("mid", c.sdpMid).put("idx", c.sdpMLineIndex).put("cand", c.sdp))
        } catch (_: Exception) {}
    }
}
