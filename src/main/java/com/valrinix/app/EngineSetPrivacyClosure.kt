package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** تنظیمات حریم خصوصی (مخفی‌کردن «دیده‌شد» و «آخرین بازدید») را روی سرور ثبت می‌کند
 *  و سپس فهرست کاربران را تازه می‌کند؛ در خطا متن خطا برمی‌گردد. */
internal class EngineSetPrivacyClosure(
    private val hideSeen: Boolean,
    private val hideLastSeen: Boolean,
) : suspend (CoroutineScope) -> String? {
    /**
     * Local privacy state is updated from the server's reply before the refresh, so it holds even
     * if refreshing fails.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        Engine.setPrivacyLocal(Api.privacy(hideSeen, hideLastSeen))
        // A failed user refresh is ignored, so privacy settings already saved still report
        // success.
        try { Engine.refreshUsers() } catch (_: Exception) {}
        null
    } catch (e: Exception) { Engine.errText(e) }
}
