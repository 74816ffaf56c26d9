/*
 * Turns a press on the record control into start and end callbacks, and reports the horizontal
 * drag while the finger moves.
 */
package com.valrinix.app

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.reflect.KFunction0

// ChatScreen hold-to-record gesture: start on press, drag sideways to cancel, drag up to lock.
internal class ChatScreenRecordGesture(
    private val onRecStart: State<KFunction0<Boolean>>,
    private val recDrag: MutableState<Float>,
    private val onRecEnd: State<(Int) -> Unit>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Both limits are converted from dp to pixels once, using the scope's density.
        val cancelAt = with(scope) { 90.dp.toPx() }
        val lockAt = with(scope) { 70.dp.toPx() }
        scope.awaitEachGesture {
            val down = awaitFirstDown()
            if (!onRecStart.value()) return@awaitEachGesture // start refused: ignore this gesture
            down.consume()
            var result = 1 // 0 cancelled / 1 released / 2 locked
            while (true) {
                val ev = awaitPointerEvent()
                // Only the first pointer is tracked; if its change is missing, the loop ends as a
                // release.
                val ch = ev.changes.firstOrNull { it.id == down.id } ?: break
                if (!ch.pressed) {
                    ch.consume()
                    break
                }
                val d = ch.position - down.position
                recDrag.value = d.x
                // Cancel is checked before lock, so a drag past both limits, for example x = 100
                // dp and y = -80 dp, cancels.
                if (abs(d.x) > cancelAt) {
                    result = 0
                    break
                }
                // y grows downward, so -d.y is the upward distance: y = -80 dp gives 80 > 70 and
                // locks.
                if (-d.y > lockAt) {
                    result = 2
                    break
                }
                ch.consume()
            }
            // Reached on every path once the start was accepted; it reads the State, so the latest
            // callback runs.
            onRecEnd.value(result)
        }
    }
}
