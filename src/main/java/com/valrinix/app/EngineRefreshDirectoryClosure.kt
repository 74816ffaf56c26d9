/*
 * Runs the Engine's user, group and request refreshes and then its key check, one after another,
 * in a single suspending call.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

// ─── Contacts & groups ───────────────────────────────────────────────────────

internal class EngineRefreshDirectoryClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each call is isolated; failures are ignored.
        try { Engine.refreshUsers() } catch (_: Exception) {}
        // This line is reached even when refreshUsers throws, because each try wraps exactly one
        // call.
        try { Engine.refreshGroups() } catch (_: Exception) {}
        try { Engine.refreshRequests() } catch (_: Exception) {}
        try { Engine.checkKey() } catch (_: Exception) {}
    }
}
