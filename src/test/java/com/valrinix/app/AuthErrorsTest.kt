/*
 * Calls Engine's sign-in, SMS, sign-up and key-restore functions against the test server without
 * UI. Each test checks the exact error text returned and the state left behind.
 */
package com.valrinix.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The error texts that the sign-in and key closures map from the server's answers. */
@RunWith(RobolectricTestRunner::class)
class AuthErrorsTest {
    @get:Rule val srv = ServerRule()
    private val server get() = srv.server

    @Before fun init() = Engine.init(ApplicationProvider.getApplicationContext())

    @Test fun passwordErrors() = runBlocking {
        server.addAccount("ali", "علی", "right", null)
        assertEquals("نام کاربری یا رمز اشتباه است", Engine.login("ali", "wrong"))
        // One wrong try above plus four here make five, after which even the right password gets
        // the wait text.
        repeat(4) { Engine.login("ali", "wrong") }
        assertEquals("تلاش‌های ناموفق زیاد بود؛ ۱۰ دقیقه صبر کنید", Engine.login("ali", "right"))
        server.addAccount("bob", "باب", "pw", null); server.passwordLogin = false
        assertEquals("ورود با رمز خاموش است؛ با شمارهٔ موبایل وارد شوید", Engine.login("bob", "pw"))
        // None of these attempts may leave a token set.
        assertNull(Api.token)
    }

    @Test fun phoneErrors() = runBlocking {
        assertEquals("شمارهٔ موبایل درست نیست" to 0, Engine.requestSms("12"))
        // A valid number gets no error and a 60-second wait; asking again at once is refused with
        // the remaining wait.
        assertEquals(null to 60, Engine.requestSms("09120000001"))
        val (text, wait) = Engine.requestSms("09120000001")
        assertEquals("کمی صبر کنید و دوباره بخواهید", text); assert(wait in 1..60)
        assertEquals("کد درست نیست یا منقضی شده", Engine.codeLogin("09120000001", "000000x"))
        // With the server's SMS service down, requestSms returns the SMS_DOWN marker.
        server.sms.down = true
        assertEquals(SMS_DOWN, Engine.requestSms("09120000002").first)
    }

    @Test fun signupErrors() = runBlocking {
        server.addAccount("taken", "x", "pw", null)
        Engine.requestSms("09120000003")
        // The code the server sent, for a phone with no account, yields SIGNUP.
        assertEquals(SIGNUP, Engine.codeLogin("09120000003", server.sms.sent["09120000003"]!!))
        // "Taken " with a capital and a trailing space must still clash with "taken", and the
        // ticket survives the clash.
        assertEquals("این نام کاربری گرفته شده؛ نام دیگری انتخاب کنید", Engine.signup("Taken ", "x"))
        assertNotNull(Engine.signupTicket)                                   // kept for another name
        Engine.signupTicket = "stale"
        // A ticket the server doesn't know gives the expiry text and is cleared.
        assertEquals("زمان ثبت‌نام گذشت؛ دوباره کد بگیرید", Engine.signup("fresh", "x"))
        assertNull(Engine.signupTicket)
    }

    @Test fun wrongKeyPasswords() = runBlocking {
        val id = Crypto.generateIdentity()
        Engine.me = "ali"
        Engine.keyBackup = v1Backup(id, "old")
        // An old-format backup and a current one give different wrong-password texts.
        assertEquals("رمز درست نیست (برای این حساب رمز ورود قبلی را بزنید)", Engine.restoreKey("nope"))
        Engine.keyBackup = Crypto.exportBackup(id, "ali", "kp")
        assertEquals("رمز کلید درست نیست", Engine.restoreKey("nope"))
        assertEquals(null, Engine.restoreKey("kp"))
        // The right key password restores the same identity.
        assertEquals(id.pubB64, Engine.identity!!.pubB64)
    }
}
