package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

// ── دستیار: اعلام «حضور در برنامه» به سرور ────────────────────────────────────

/** حضور این دستگاه را به سرور اعلام می‌کند؛ خطا نادیده گرفته می‌شود. */
internal class EngineSetActiveClosure(private val active: Boolean) : suspend (CoroutineScope) -> Unit {
    /**
     * Any exception from the presence call is swallowed, so callers never learn whether the server
     * saw the change.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try { Api.presence(Engine.deviceId, active) } catch (_: Exception) { /* best-effort */ }
    }
}
