package com.valrinix.app

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

// Blinking alpha: waits 500 ms, then toggles between 1 and 0.25 every 500 ms.
internal class ChatScreenBlinkClosure : suspend (ProduceStateScope<Float>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Float>) {
        // The loop never ends by itself; it stops only when the producer's coroutine is cancelled
        // at a delay.
        delay(500)
        while (true) {
            // The first toggle after the initial delay depends on the starting value; above 0.5
            // dims to 0.25, otherwise brightens to 1.
            scope.value = if (scope.value > 0.5f) 0.25f else 1f
            delay(500)
        }
    }
}
