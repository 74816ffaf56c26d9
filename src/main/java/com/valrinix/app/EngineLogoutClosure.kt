/*
 * Suspend function object that calls Api.logout with its string, then Engine.wipeLocal.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineLogoutClosure(private val t: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Ignoring exceptions lets wipeLocal run even when logout fails.
        try { Api.logout(t) } catch (_: Exception) {}
        Engine.wipeLocal()
    }
}
