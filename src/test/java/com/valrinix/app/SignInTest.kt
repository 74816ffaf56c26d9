/*
 * Tests sign-in, keys and sign-out through MainActivity's UI against the test server. The sign-in
 * paths are password, SMS code with sign-up, and an 8-digit device code from a signed-in device.
 * The key cases are restoring a key from an older backup, a key that changes after sign-in, and
 * replacing the account key. Each test sets up the server's account first. It then drives the
 * screens and checks the server's Account and Engine's state. passwordSignIn waits for the sign-in
 * screen before typing.
 */
package com.valrinix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1–5 from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    private val server get() = srv.server

    private fun passwordSignIn(user: String, pass: String) {
        compose.waitText("ورود به سپن")
        compose.type("نام کاربری", user); compose.type("رمز", pass); compose.click("ورود")
    }

    @Test fun job1_passwordSignInKeepsSessionOverRestart() {
        // An account with a password and no phone, and no key yet.
        server.addAccount("ali", "علی", "pass-1234", null)
        passwordSignIn("ali", "pass-1234")
        compose.waitText("برای پشتیبان کلید")                 // a first key: its password is asked
        // The server keeps the public key sent at sign-in only when the account has none, so the
        // first device's key becomes the account key.
        assertEquals(Engine.identity!!.pubB64, server.accounts["ali"]!!.pubkey)
        compose.click("بعداً"); compose.waitText("گفتگوها")
        val token = Api.token
        // Clearing the in-memory session leaves only what Engine stored, which loadSession must
        // read back.
        Api.token = null; Engine.me = ""; Engine.identity = null
        Engine.loadSession()                                    // as at the next start
        assertEquals(token, Api.token); assertEquals("ali", Engine.me)
        assertEquals(server.accounts["ali"]!!.pubkey, Engine.identity!!.pubB64)
    }

    @Test fun job2_phoneCodeThenSignUp() {
        compose.waitText("ورود به سپن")
        compose.click("شمارهٔ موبایل")
        compose.type("شمارهٔ موبایل", "09121234567"); compose.click("دریافت کد")
        // The server records the last code sent to each phone, so the test reads the code instead
        // of receiving an SMS.
        compose.waitUntil(10_000) { server.sms.sent["09121234567"] != null }
        compose.type("کد", server.sms.sent["09121234567"]!!); compose.click("ورود")
        // No account has this phone, so the code sign-in returns a sign-up ticket instead of a
        // session.
        compose.waitText("این شماره حساب ندارد")
        // The username has to match [a-z0-9_]{2,20} and not be all digits.
        compose.type("نام کاربری", "sara"); compose.type("نام نمایشی", "سارا"); compose.click("ساخت حساب")
        compose.waitText("برای پشتیبان کلید")
        assertEquals("09121234567", server.accounts["sara"]!!.phone)
        assertEquals("sara", Engine.me)
    }

    @Test fun job3_deviceCodeSignsInAnotherDevice() {
        val a = server.addAccount("reza", "رضا", "pw-reza", "09350000000")
        // The account gets this device's key and a backup of it, so signing in asks for no
        // restore. The phone is needed because the server refuses a device code for an account
        // without one.
        a.pubkey = Engine.identity!!.pubB64; a.backup = Crypto.exportBackup(Engine.identity!!, "reza", "kp")
        passwordSignIn("reza", "pw-reza"); compose.waitText("گفتگوها")
        compose.click("⚙"); compose.click("ورود دستگاه تازه")
        compose.waitText("کد را دارم")
        // The server makes an 8-digit device code valid for 600 seconds; it is read from the
        // screen.
        val code = compose.textMatching(Regex("\\d{8}"))
        compose.click("بستن"); compose.click("خروج از حساب")
        compose.waitText("ورود به سپن")
        compose.click("شمارهٔ موبایل"); compose.type("شمارهٔ موبایل", "09350000000")
        // The server accepts a device code as well as an SMS code for the matching phone, so no
        // SMS is sent here.
        compose.click("کد را دارم"); compose.type("کد", code); compose.click("ورود")
        compose.waitText("گفتگوها")
        assertEquals("reza", Engine.me)
    }

    @Test fun job4_restoreV1KeyThenSetKeyPassword() {
        val old = Crypto.generateIdentity()
        val a = server.addAccount("mina", "مینا", "pw-new", null)
        // The backup is sealed with "pw-old", which differs from the account password "pw-new".
        a.pubkey = old.pubB64; a.backup = v1Backup(old, "pw-old")   // sealed under an earlier password
        passwordSignIn("mina", "pw-new")
        compose.waitText("کلید این حساب روی این دستگاه نیست")
        compose.type("رمز کلید", "pw-old"); compose.click("بازیابی کلید")
        compose.waitText("برای پشتیبان کلید")
        assertEquals(old.pubB64, Engine.identity!!.pubB64)
        // This account has a password, so the server stores the new backup only if this password
        // hashes to the account's hash.
        compose.type("رمز کلید", "key-pass"); compose.type("رمز حساب (یا کد پیامک)", "pw-new"); compose.click("ذخیره")
        compose.waitText("گفتگوها")
        // Afterwards the backup is version 2 and opens with the new key password.
        assertEquals(2, a.backup!!.getInt("v"))
        assertEquals(old.pubB64, Crypto.importBackup(a.backup!!, "mina", "key-pass").pubB64)
    }

    @Test fun job4_messageLockedBeforeTheRestoreOpensAfterIt() {
        val ali = Peer(server, "ali"); signIn(server, "me", ali)
        waitFor { Engine.connected.value }
        val other = Crypto.generateIdentity()                           // another device made a new key
        // The server's key for me now differs from this device's key.
        server.accounts["me"]!!.apply { pubkey = other.pubB64; backup = Crypto.exportBackup(other, "me", "kp2") }
        Engine.loadSession()                                            // as at the next start; the stream runs on
        compose.waitText("کلید این حساب روی این دستگاه نیست")
        val id = ali.send("me", "پیش از بازیابی")
        // A message ali seals while the key is missing is stored as LOCKED_TEXT, not dropped.
        waitFor { Engine.db.get(id)?.text == LOCKED_TEXT }
        compose.type("رمز کلید", "kp2"); compose.click("بازیابی کلید")
        compose.waitText("پیش از بازیابی", 25_000)                     // the stream reconnects by its next heartbeat
    }

    @Test fun job4_newKeyReplacesTheAccountKey() {
        val old = Crypto.generateIdentity()
        val a = server.addAccount("nima", "نیما", "pw", null)
        a.pubkey = old.pubB64; a.backup = Crypto.exportBackup(old, "nima", "kp")
        passwordSignIn("nima", "pw")
        compose.waitText("کلید این حساب روی این دستگاه نیست")
        // The server replaces the key only after checking the account password, given here as
        // "pw".
        compose.type("رمز کلید تازه", "kp2"); compose.type("رمز حساب (یا کد پیامک)", "pw"); compose.click("ساخت کلید تازه")
        compose.waitText("گفتگوها")
        assertEquals(Engine.identity!!.pubB64, a.pubkey)
        assertTrue(old.pubB64 != a.pubkey)
    }

    @Test fun job5_signOutWipesLocalData() {
        val a = server.addAccount("omid", "امید", "pw", null)
        a.pubkey = Engine.identity!!.pubB64; a.backup = Crypto.exportBackup(Engine.identity!!, "omid", "kp")
        passwordSignIn("omid", "pw"); compose.waitText("گفتگوها")
        // A stored message, so the wipe has a conversation to remove.
        Engine.db.insert(Msg(5, "ali", "ali", false, 1, "text", "سلام", null, null, null, 0, null, 0, 0, 0, null, null, null, false))
        compose.click("⚙"); compose.click("خروج از حساب")
        compose.waitText("ورود به سپن")
        assertNull(Api.token)
        assertTrue(Engine.db.convos().isEmpty())
        assertEquals("omid", Engine.prefs.getString("me", null))   // decides whether the next sign-in keeps the key
    }
}
