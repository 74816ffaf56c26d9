package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/**
 * Returns an error message, or null, together with how many seconds to wait before the next
 * request.
 */
internal class EngineRequestSmsClosure(private val phone: String) : suspend (CoroutineScope) -> Pair<String?, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String?, Int> {
        return try {
            Api.smsCode(phone.trim())
            // On success there is no message and a 60-second cooldown.
            null to 60
        } catch (e: Api.HttpError) {
            when (e.error) {
                "rate_limited" -> "درخواست زیاد بود؛ چند دقیقه بعد دوباره امتحان کنید" to 0
                "wait" -> "کمی صبر کنید و دوباره بخواهید" to e.wait
                "sms_unavailable" -> "پیامک در دسترس نیست. کد را از دستگاه دیگرتان (تنظیمات › ورود دستگاه تازه) یا از مدیر بگیرید و «کد را دارم» را بزنید." to 0
                "bad_phone" -> "شمارهٔ موبایل درست نیست" to 0
                else -> "خطای سرور (${e.code})" to 0
            }
        } catch (e: Exception) {
            "اتصال به سرور برقرار نشد" to 0
        }
    }
}
