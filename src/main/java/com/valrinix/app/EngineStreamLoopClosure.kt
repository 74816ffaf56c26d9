package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reconnect loop for the event stream; runs while the scope is active and a token exists, and ends
 * for good on a 401.
 */
internal class EngineStreamLoopClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(loopScope: CoroutineScope) {
        var backoff = 1000L
        while (loopScope.isActive && Api.token != null) {
            // In the CHOOSE key step no stream is opened; the loop parks on Engine.wake until
            // something sends to it.
            if (Engine.keyStep.value == KeyStep.CHOOSE) {
                Engine.connected.value = false
                Engine.wake.receive()
                continue
            }
            try {
                Engine.refreshUsers()
                if (Engine.keyStep.value == KeyStep.CHOOSE) continue
                // Group refresh failures are ignored except 401, which is rethrown so the outer
                // handler logs out.
                try { Engine.refreshGroups() } catch (e: Api.HttpError) { if (e.code == 401) throw e }
                try { Engine.refreshRequests() } catch (e: Exception) {}
                try { Engine.refreshMe() } catch (e: Exception) {}
                Api.stream(
                    Engine.prefs.getLong("last_id", 0),
                    Engine.prefs.getLong("cseq", -1),
                    Engine.prefs.getLong("rseq", -1),
                    Engine.deviceId,
                    Engine.appVisible,
                    onConnect = {
                        Engine.connected.value = true
                        backoff = 1000
                        Engine.pins.value = emptyMap()
                        Engine.flushAll()
                        synchronized(Engine.acks) { Engine.acked.clear() }
                        Engine.scope.launch(block = EngineSyncReceiptsClosure())
                    },
                    onFrame = { ev, data ->
                        try { Engine.handleEvent(ev, data) } catch (e: Exception) {}
                    }
                )
            } catch (e: Api.HttpError) {
                // A 401 means the token is rejected, so retrying is pointless; log out and leave
                // the loop.
                if (e.code == 401) {
                    Engine.forceLogout()
                    Engine.connected.value = false
                    return
                }
            } catch (e: Exception) { /* ignore */ }
            Engine.connected.value = false
            // تا backoff صبر می‌کنیم؛ اگر زودتر بیدار شدیم backoff از نو شروع می‌شود
            val slept = withTimeoutOrNull(backoff, EngineAwaitWakeClosure())
            // Woken early resets backoff to 1000 ms; a full timeout doubles it, capped: 1000,
            // 2000, 4000, 8000, 15000.
            if (slept != null) backoff = 1000 else backoff = minOf(backoff * 2, 15_000L)
        }
    }
}
