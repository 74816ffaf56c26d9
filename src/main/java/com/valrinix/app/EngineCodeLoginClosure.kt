/*
 * Signs in with a phone number and code: returns SIGNUP after storing the signup ticket, null
 * after finishing login, or an error text by HTTP status or for connection failures.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

// ورود با کد تلفنی ⇒ null (موفق)، SIGNUP یا متن خطا
internal class EngineCodeLoginClosure(
    private val phone: String,
    private val code: String
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return try {
            val id = Engine.identity!!
            val prev = Engine.prefs.getString("me", null)
            // The public key is sent only when no account was stored before.
            val r = Api.codeLogin(phone.trim(), code.trim(), if (prev == null) id.pubB64 else null)
            if (r.optBoolean("signup")) {
                Engine.signupTicket = r.getString("ticket")
                return SIGNUP
            }
            // حساب دیگری روی این گوشی بوده ⇒ هویت تازه
            val kept = prev != null && prev != r.getString("username")
            Engine.finishLogin(r, if (kept) Crypto.generateIdentity() else id, "")
            null
        } catch (e: Api.HttpError) {
            when (e.code) {
                401 -> "کد درست نیست یا منقضی شده"
                429 -> "تلاش‌های ناموفق زیاد بود؛ ۱۰ دقیقه صبر کنید"
                else -> "خطای سرور (${e.code})"
            }
        } catch (e: Exception) { "اتصال به سرور برقرار نشد" }
    }
}
