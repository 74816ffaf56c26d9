package com.valrinix.app

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

// ─── Avatars ─────────────────────────────────────────────────────────────────

internal class EngineSaveAvatarClosure(private val uri: Uri) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        // A null here means the image could not be read or converted, so nothing is uploaded.
        val bytes = makeAvatarWebp(Engine.app, uri) ?: return "تصویر خوانده نشد"
        val v = Api.uploadAvatar(bytes)
        // Stores the version the server returns, so the user's avatar is reloaded.
        Engine.users.value = Engine.users.value.map {
            if (it.username == Engine.me) it.copy(avatarVersion = v) else it
        }
        Engine.tick.value++
        null
    } catch (e: Exception) { Engine.errText(e) }
}
