package com.valrinix.app

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the coroutine with the created offer or with the failure. */
class CallManagerCreateOfferClosure internal constructor(private val c: CancellableContinuation<SessionDescription>) : SdpAdapter() {
    /**
     * A null description throws here through !! instead of resuming the coroutine with null.
     */
    override fun onCreateSuccess(d: SessionDescription?) { c.resume(d!!) }
    /**
     * The "offer:" prefix marks which SDP step failed.
     */
    override fun onCreateFailure(e: String?) { c.resumeWithException(IllegalStateException("offer: $e")) }
}
