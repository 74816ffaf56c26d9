/*
 * Deletes media, download and avatar files and empties the avatar memory cache, keeping media
 * files still named by unsent messages, then clears stored local paths and bumps the tick.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import java.io.File

// حذف همهٔ فایل‌های رسانه (ارسال/دریافت/آواتار).
// فایل‌های پیام‌های ارسال‌نشده نگه داشته می‌شوند.
internal class EngineClearMediaClosure : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long {
        val keep = Engine.db.unsentPaths().map { File(it).name }.toSet()
        Engine.mediaDir().listFiles()?.forEach { if (it.name !in keep) { it.delete() } }
        Engine.dlDir().listFiles()?.forEach { it.delete() }
        Engine.avatarDir().listFiles()?.forEach { it.delete() }
        Engine.avatarMem.evictAll()
        Engine.db.clearLocalPaths()
        return Engine.tick.value.also { Engine.tick.value = it + 1 }
    }
}
