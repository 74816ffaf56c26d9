package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** login → remember session. Returns a human error, null on success.
 *
 *  A *different* account than the one last used on this device must NOT
 *  inherit the previous account's identity key, so it gets a freshly
 *  generated one. Otherwise the stored identity is kept. */
internal class EngineLoginClosure(
    private val user: String,
    private val pass: String,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // A missing stored identity throws here and ends up as the connection error text.
        return try {
            // Trimmed and lowercased so the comparison with the remembered name ignores case and
            // spaces.
            val username = user.trim().lowercase()
            // A null value means this is the first login on this device, which keeps the stored
            // identity, as the same account does.
            val prevMe = Engine.prefs.getString("me", null)
            // A different previous account gets a fresh identity; otherwise the stored identity is
            // required and throws if absent.
            val idnt = if (prevMe != null && prevMe != username) Crypto.generateIdentity() else Engine.identity!!
            // The public key of the identity chosen above is sent along with the credentials.
            val res = Api.login(username, pass, idnt.pubB64)
            // Reached only if login succeeded, so a failed login never replaces the stored
            // identity.
            Engine.finishLogin(res, idnt, pass)
            null
        } catch (e: Api.HttpError) {
            when {
                // Checked in order, so a 401 wins over an error code in the body.
                e.code == 401 -> "نام کاربری یا رمز اشتباه است"
                e.error == "password_login_disabled" ->
                    "ورود با رمز خاموش است؛ با شمارهٔ موبایل وارد شوید"
                // Checked only after the body error, so a 429 carrying that body error shows the
                // disabled-password text.
                e.code == 429 -> "تلاش‌های ناموفق زیاد بود؛ ۱۰ دقیقه صبر کنید"
                else -> "خطای سرور (${e.code})"
            }
        } catch (_: Exception) {
            "اتصال به سرور برقرار نشد"
        }
    }
}
