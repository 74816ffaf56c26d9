package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/* ── احراز هویت ─────────────────────────────────────────────────────────────────
   ثبت‌نام با «username + نام نمایشی» و ticket ثبت‌نام. در موفقیت null و در خطا
   متن خطا برمی‌گردد. */

internal class EngineSignupClosure(
    private val username: String,
    private val displayName: String,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // A missing ticket gives the same text as a rejected one, so both paths ask for a new
        // code.
        val ticket = Engine.signupTicket ?: return "زمان ثبت‌نام گذشت؛ دوباره کد بگیرید"
        return try {
            // Trimmed and lowercased first, so "Ali " and "ali" count as the same user for the
            // prefs comparison and the server.
            val u = username.trim().lowercase()
            val prevMe = Engine.prefs.getString("me", null)
            // حساب دیگری قبلاً روی این دستگاه بوده: هویت تازه بساز
            val local = if (prevMe != null && prevMe != u) Crypto.generateIdentity() else Engine.identity!!
            Engine.finishLogin(Api.signup(ticket, u, displayName.trim(), local.pubB64), local, "")
            // Cleared only after finishLogin returns, so a failed signup keeps the ticket for a
            // retry, unless the server said bad_ticket.
            Engine.signupTicket = null
            null
        } catch (e: Api.HttpError) {
            // Unknown server error codes fall through to a generic message showing the HTTP code.
            when (e.error) {
                "user_exists" -> "این نام کاربری گرفته شده؛ نام دیگری انتخاب کنید"
                "invalid_username" -> "نام کاربری: ۲ تا ۲۰ حرف انگلیسی کوچک، رقم یا _ (فقط رقم نباشد)"
                "bad_ticket" -> { Engine.signupTicket = null; "زمان ثبت‌نام گذشت؛ دوباره کد بگیرید" }
                "rate_limited" -> "از این شبکه امروز ثبت‌نام زیادی انجام شده؛ بعداً امتحان کنید"
                "phone_taken" -> "این شماره همین حالا حساب دارد؛ دوباره وارد شوید"
                else -> "خطای سرور (${e.code})"
            }
        } catch (e: Exception) { "اتصال به سرور برقرار نشد" }
    }
}
