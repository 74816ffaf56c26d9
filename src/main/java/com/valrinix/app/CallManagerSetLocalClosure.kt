package com.valrinix.app

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the coroutine once the local description is set or has failed. */
class CallManagerSetLocalClosure internal constructor(private val c: CancellableContinuation<Unit>) : SdpAdapter() {
    /**
     * Resumes only on success; the suspended setLocal call continues after this.
     */
    override fun onSetSuccess() { c.resume(Unit) }
    /**
     * Failure resumes with an exception carrying the "setLocal:" prefix and the engine message.
     */
    override fun onSetFailure(e: String?) { c.resumeWithException(IllegalStateException("setLocal: $e")) }
}
