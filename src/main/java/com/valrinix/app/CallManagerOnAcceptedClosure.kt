/*
 * Applies a peer's answer SDP to an existing connection, marks the remote description as set under
 * the shared lock, then flushes queued ICE candidates for that call.
 */
package com.valrinix.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class CallManagerOnAcceptedClosure(
    private val connection: PeerConnection,
    private val sdp: String,
    private val callId: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            CallManager.setRemote(connection, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            // Set only after setRemote returns and before flushIce, so the flag is true only once
            // the answer has been applied.
            synchronized(CallManager.lock) { CallManager.remoteSet = true }
            CallManager.flushIce(callId)
        } catch (e: Exception) {
            // A cancelled setup ends the call without an error note and stays cancelled.
            CallManager.endCall(if (e is CancellationException) "" else "خطا در اتصال تماس", true)
            if (e is CancellationException) throw e
        }
    }
}
