/*
 * Tests the settings screen through MainActivity against the test server: profile and avatars,
 * privacy switches, appearance and notification preferences, and the app lock. setUp signs me in
 * with ali and waits for the chat list. Server-side results are read straight from the server's
 * Account objects. The server changes those objects while handling requests, so waitUntil can poll
 * them until the client's calls have landed.
 */
package com.valrinix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Jobs 26, 27, 28 and 30 from the settings screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")          // the lock pad's last row is below a 470dp screen; no dialog with a text field here (#8460)
class SettingsTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    /**
     * Both are getters, so each read sees the rule's current server and its live Account for me.
     */
    private val server get() = srv.server
    private val me get() = server.accounts["me"]!!
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var ali: Peer

    @Before fun setUp() {
        ali = Peer(server, "ali"); signIn(server, "me", ali)
        compose.waitText("گفتگوها")
    }
    private fun settings() { compose.click("⚙"); compose.waitText("تنظیمات") }
    /**
     * Writes a solid 300×200 PNG named me.png into the cache dir to pick as the avatar.
     */
    private fun png() = File(app.cacheDir, "me.png").apply {
        outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(-0x55ff66) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun job26_profileAndAvatars() {
        settings()
        compose.onNode(hasSetTextAction() and hasText("نام نمایشی")).performTextReplacement("مریم")
        compose.onNode(hasSetTextAction() and hasText("درباره")).performTextReplacement("سلام")
        // The new bio "سلام" has 4 characters, so 70 − 4 = 66 remain; the server also cuts a bio
        // to 70 characters.
        compose.waitText("66")                                              // characters left of the bio's 70
        compose.click("ذخیرهٔ نمایه")
        compose.waitUntil(10_000) { me.displayName == "مریم" && me.bio == "سلام" }
        // A click on a disabled button does nothing, so the test waits for the button to be
        // enabled first.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("تغییر عکس") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.click("تغییر عکس")
        compose.pick(compose.activity, png())
        // The server gives each uploaded avatar the next value of its own counter, so any version
        // above 0 means the upload landed.
        compose.waitUntil(10_000) { me.avatarVer > 0 }
        compose.waitText("حذف عکس"); compose.click("حذف عکس")
        // Deleting sets the version back to 0 and drops the bytes.
        compose.waitUntil(10_000) { me.avatarVer == 0 && me.avatar == null }
        val webp = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, it) }
        // ali's avatar is set on the server directly, with a version of 7.
        server.accounts["ali"]!!.apply { avatar = webp.toByteArray(); avatarVer = 7 }
        // changed emits a users event to me, and ali's message puts ali in the chat list.
        server.changed("users", "me"); ali.send("me", "عکس تازه")
        compose.click("→"); compose.waitText("ALI")
        // Avatars are cached under "username#version", so "ali#7" shows the new version was
        // fetched.
        compose.waitUntil(10_000) { compose.waitForIdle(); Engine.avatarMem.get("ali#7") != null }   // shown in the list
    }

    @Test fun job27_privacyAndLastSeen() {
        settings()
        compose.click("پنهان کردن «دیده شد»"); compose.waitUntil(10_000) { Engine.hideSeen.value }
        compose.click("پنهان کردن آخرین بازدید"); compose.waitUntil(10_000) { Engine.hideLastSeen.value }
        compose.click("پیدا شدن با شمارهٔ موبایل")
        // The first two switches go through the privacy call and the third through findable.
        compose.waitUntil(10_000) { me.hideSeen && me.hideLastSeen && !me.findable }
        // With hideLastSeen set, the users list gives hidden = true and recently = true for a last
        // visit within three days; an hour ago is well inside that, which leads to the "recently
        // online" text.
        server.accounts["ali"]!!.apply { hideLastSeen = true; lastSeen = System.currentTimeMillis() - 3_600_000 }
        server.changed("users", "me")
        compose.click("→"); ali.send("me", "سلام"); compose.waitText("ALI"); compose.click("ALI")
        compose.waitText("اخیراً آنلاین بوده")
    }

    @Test fun job28_appearanceAndNotificationSwitches() {
        settings()
        compose.click("تیره"); compose.click("20"); compose.click("صدا"); compose.click("پیام‌های گروه")
        assertEquals(Prefs.THEME_DARK, Prefs.theme.value); assertEquals(20, Prefs.textSize.value)
        assertFalse(Prefs.sound); assertFalse(Prefs.notifyGroups)
        // With sound off, the expected message channel is the vibrate-only one.
        assertEquals("msgs_vibrate", Prefs.messageChannel(app))
    }

    @Test fun job30_appLockSetUnlockAndOff() {
        settings()
        // Four digits, inside the 4 to 6 the field allows.
        compose.onNode(hasSetTextAction() and hasText("رمز قفل (۴ تا ۶ رقم)")).performTextReplacement("2580")
        compose.click("روشن کردن قفل"); compose.click("فوری")
        compose.click("باز کردن با اثر انگشت")              // Robolectric's biometric prompt would take the window
        assertTrue(AppLock.enabled); assertFalse(AppLock.useBiometric)
        compose.activityRule.scenario.recreate()                         // stopped, then started again
        compose.waitText("سپن قفل است")
        // Typing the same four digits on the lock pad opens the app again, after which settings is
        // reachable.
        listOf("2", "5", "8", "0").forEach { compose.click(it) }
        compose.waitText("⚙"); compose.click("⚙")
        compose.click("خاموش کردن قفل")
        assertFalse(AppLock.enabled)
    }
}
