package com.valrinix.app

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the coroutine once the remote description is set or has failed. */
class CallManagerSetRemoteClosure internal constructor(private val c: CancellableContinuation<Unit>) : SdpAdapter() {
    /**
     * Success lets the awaiting coroutine continue to mark the remote side as set.
     */
    override fun onSetSuccess() { c.resume(Unit) }
    /**
     * Failure surfaces as an exception prefixed "setRemote:", which callers turn into endCall.
     */
    override fun onSetFailure(e: String?) { c.resumeWithException(IllegalStateException("setRemote: $e")) }
}
