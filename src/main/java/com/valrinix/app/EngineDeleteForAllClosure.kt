/*
 * Deletes a message on the server, then locally, bumping tick so views reload; a failure returns
 * error text and keeps the local copy.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

// حذف برای همه ⇒ خطا یا null
internal class EngineDeleteForAllClosure(private val m: Msg) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            Api.deleteForAll(m.id)
            Engine.db.delete(m.id)
            Engine.tick.value += 1
            null
        } catch (e: Exception) { Engine.errText(e) }
    }
}
