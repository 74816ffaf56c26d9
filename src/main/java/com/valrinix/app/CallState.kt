/*
 * Holds an immutable snapshot of one call. Its defaults describe no call: idle, with an empty peer
 * and id, and zero start time.
 */
package com.valrinix.app

data class CallState(
    val phase: CallPhase = CallPhase.IDLE,
    val peer: String = "",
    val video: Boolean = false,
    val callId: String = "",
    val incoming: Boolean = false,
    val muted: Boolean = false,
    val camOff: Boolean = false,
    val speaker: Boolean = false,
    val front: Boolean = true,
    val startedAt: Long = 0L,
    val statusText: String = ""
)
