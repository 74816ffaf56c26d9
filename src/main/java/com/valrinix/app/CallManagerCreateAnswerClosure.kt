package com.valrinix.app

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Resumes the coroutine with the created answer or with the failure. */
class CallManagerCreateAnswerClosure internal constructor(private val c: CancellableContinuation<SessionDescription>) : SdpAdapter() {
    /**
     * A null description is turned into a NullPointerException by the !! operator rather than
     * resuming with null.
     */
    override fun onCreateSuccess(d: SessionDescription?) { c.resume(d!!) }
    /**
     * The "answer:" prefix tells this failure apart from offer and set failures.
     */
    override fun onCreateFailure(e: String?) { c.resumeWithException(IllegalStateException("answer: $e")) }
}
