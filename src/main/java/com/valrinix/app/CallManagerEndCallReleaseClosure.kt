package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class CallManagerEndCallReleaseClosure(
    private val res: CallManager.Res
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits 600 ms before releasing resources, letting pending signalling finish first.
        delay(600)
        // Capture stops before the peer closes, and each release is isolated so one failure cannot
        // skip the rest.
        try { res.cap?.stopCapture() } catch (_: Exception) {}
        try { res.pc?.close() } catch (_: Exception) {}
        try { res.pc?.dispose() } catch (_: Exception) {}
        try { res.lv?.dispose() } catch (_: Exception) {}
        try { res.vs?.dispose() } catch (_: Exception) {}
        try { res.cap?.dispose() } catch (_: Exception) {}
        try { res.hp?.dispose() } catch (_: Exception) {}
        try { res.at?.dispose() } catch (_: Exception) {}
        try { res.asrc?.dispose() } catch (_: Exception) {}
    }
}
