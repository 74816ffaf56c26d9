package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineReauthSmsClosure : suspend (CoroutineScope) -> String? {
    /**
     * Returns null on success, otherwise a message to show the user.
     */
    override suspend fun invoke(scope: CoroutineScope): String? = try {
        Api.reauthSms(); null
    } catch (e: Api.HttpError) {
        // Known server error codes get specific text; all other errors fall back to errText.
        when (e.error) {
            "no_phone" -> "برای حساب شما شمارهٔ موبایل ثبت نشده؛ از مدیر بخواهید"
            "sms_unavailable" -> "پیامک در دسترس نیست"
            else -> Engine.errText(e)
        }
    } catch (e: Exception) { Engine.errText(e) }
}
