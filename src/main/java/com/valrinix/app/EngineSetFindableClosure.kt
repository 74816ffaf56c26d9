package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** «دیده‌شدن در جستجو» را روی سرور تنظیم می‌کند؛ در خطا متن خطا برمی‌گردد. */
internal class EngineSetFindableClosure(private val on: Boolean) : suspend (CoroutineScope) -> String? {
    /**
     * Returns null on success; any exception becomes user-facing text via Engine.errText.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        Engine.setPrivacyLocal(Api.setFindable(on)); null
    } catch (e: Exception) { Engine.errText(e) }
}
