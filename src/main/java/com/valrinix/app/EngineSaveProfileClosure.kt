package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineSaveProfileClosure(
    private val name: String,
    private val bio: String
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            // Profile fields are trimmed before saving, and the user list is refreshed only after
            // the save call returns without throwing.
            Api.setProfile(name.trim(), bio.trim()); Engine.refreshUsers(); null
        } catch (e: Exception) {
            Engine.errText(e)
        }
    }
}
