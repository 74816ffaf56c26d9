package com.valrinix.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** راه‌اندازی تماس خروجی: ساخت اتصال، ارسال دعوت و تنظیم مهلت پاسخ. */
internal class CallManagerStartCallClosure(
    private val video: Boolean,
    private val peer: String,
    private val id: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception from fetching TURN through sending the invite ends the call with its message
     * (none for a cancelled setup); a failed delivery ends it without throwing.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            CallManager.turnInfo = CallManager.fetchTurn(); val f = CallManager.ensureFactory()
            CallManager.setupAudioMode(video); CallManager.startCallService(video && CallManager.hasCamera())
            // The offer must be set as the local description before its SDP is sent in the invite.
            val p = CallManager.createPeer(f, video); val offer = CallManager.createOffer(p); CallManager.setLocal(p, offer)
            val payload = JSONObject().put("callId", id).put("video", video).put("sdp", offer.description)
            val delivered = CallManager.sendSignal(peer, "sig_invite", payload)
            // Returning here skips arming the timeout, since the call is already ended.
            if (!delivered) { CallManager.endCall("کاربر الان آنلاین نیست", false); return }
            // اگر گیرنده در این مهلت پاسخ نداد، تماس قطع می‌شود.
            CallManager.armTimeout(45000L, "پاسخی داده نشد")
        } catch (e: Exception) {
            // A cancelled setup ends the call without an error note and stays cancelled.
            CallManager.endCall(if (e is CancellationException) "" else "خطا در برقراری تماس: ${e.message ?: ""}", false)
            if (e is CancellationException) throw e
        }
    }
}
