package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/**
 * Marks the conversation read, clears its notification, bumps tick so observers redraw, then acks
 * the latest incoming message.
 */
internal class EngineReadFromNotificationClosure(private val convo: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Engine.db.markRead(convo)
        Engine.clearNotif(convo)
        Engine.tick.value++
        val last = Engine.db.lastIncoming(convo)
        // The last incoming message is passed as both bounds of the acknowledged range.
        Engine.ack(convo, last, last)
        Engine.sendAcks()
    }
}
