/*
 * Loads a user's avatar bitmap for one version, first from the memory cache, then from its cached
 * file, otherwise by downloading it; any exception yields null.
 */
package com.valrinix.app

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope
import java.io.File

// آواتار: کش حافظه + فایل (برگشتی ImageBitmap برای Compose)
internal class EngineAvatarBitmapClosure(
    private val ver: Int,
    private val user: String
) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        // A version of zero or less means no avatar, so nothing is fetched.
        if (ver <= 0) return null
        val key = "$user#$ver"
        Engine.avatarMem.get(key)?.let { return it }
        val f = File(Engine.avatarDir(), "${user}_$ver.webp")
        return try {
            // After a download, other version files of the same user are deleted, e.g. ver 3
            // writes ana_3.webp and removes ana_2.webp.
            if (!f.exists()) {
                f.writeBytes(Api.downloadAvatar(user))
                // فقط نسخهٔ جاریِ این کاربر را نگه دار
                Engine.avatarDir().listFiles()?.forEach { if (it.name.matches(Regex(Regex.escape(user) + "_\\d+\\.webp")) && it != f) it.delete() }
            }
            val bmp = decodeBytes(f.readBytes())
            if (bmp != null) Engine.avatarMem.put(key, bmp)
            bmp
        } catch (e: Exception) { null }
    }
}
