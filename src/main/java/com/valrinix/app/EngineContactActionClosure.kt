/*
 * Runs a contact action for the trimmed, lowercased username, returning (null, server reply) or
 * (error text, null).
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

// درخواست مخاطب ⇒ Pair(خطا، پاسخ سرور)
internal class EngineContactActionClosure(
    private val what: String,
    private val username: String,
    private val accept: Boolean
) : suspend (CoroutineScope) -> Pair<String?, String?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String?, String?> {
        return try {
            val r = Api.contactAction(what, username.trim().lowercase(), accept)
            // Refresh failures are swallowed so they cannot turn a completed action into an error.
            try { Engine.refreshRequests() } catch (e: Exception) {}
            try { Engine.refreshUsers() } catch (e: Exception) {}
            null to r
        } catch (e: Exception) { Engine.contactErr(e) to null }
    }
}
