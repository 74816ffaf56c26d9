package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineRemoveAvatarClosure : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        val v = Api.deleteAvatar()
        // Only the current user's entry takes the new avatar version; other users are kept
        // unchanged.
        Engine.users.value = Engine.users.value.map {
            if (it.username == Engine.me) it.copy(avatarVersion = v) else it
        }
        // Bumping tick makes observers redraw with the removed avatar.
        Engine.tick.value++
        null
    } catch (e: Exception) { Engine.errText(e) }
}
