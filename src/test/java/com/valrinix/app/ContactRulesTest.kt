/*
 * Checks the rules behind contact lookup and requests, the wording for a hidden last-seen, and
 * app-lock timing. The first test uses the add-contact dialog and then calls Engine.lookup and
 * Engine.contactAction directly against the server. The second builds UserInfo values without any
 * screen. The third drives AppLock with Robolectric's shadow clock.
 */
package com.valrinix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The rules under contacts, last seen and the app lock. */
@RunWith(RobolectricTestRunner::class)
class ContactRulesTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)

    @Test fun phoneOrUsernameLookupByLastTenDigitsLimitAndMutualRequest() = runBlocking {
        // Lookup matches on the last ten digits. "+989121112233" and "0912 111 2233" both end in
        // 9121112233, so the query at 214 finds sara.
        val sara = Peer(srv.server, "sara"); srv.server.accounts["sara"]!!.phone = "+989121112233"
        Peer(srv.server, "ali"); signIn(srv.server)
        compose.waitText("گفتگوها"); compose.click("➕👤")
        compose.onNode(hasSetTextAction()).performTextInput("+98 912")
        // Input that reads as a phone number offers a different action from a username-like code.
        compose.waitText("پیوند")
        compose.onNode(hasSetTextAction()).performTextReplacement("PC12345")
        compose.waitText("ارسال درخواست")
        val (found, err) = Engine.lookup(listOf("0912 111 2233" to "سارا جان"))
        assertEquals(null, err)
        assertEquals(Engine.Found("0912 111 2233", "سارا جان", "sara", "SARA", true), found!!.single())
        srv.server.lookupLimit = 0
        // With lookupLimit at 0, the next lookup returns no list and the daily-limit message as
        // its second value.
        assertEquals("امروز بیش از حد جستجو کرده‌اید؛ فردا دوباره امتحان کنید", Engine.lookup(listOf("0912" to "")).second)
        srv.server.contact(srv.server.accounts["ali"]!!, "request", "me")
        // Ali has already asked "me", so a request back from "me" is answered "connected" rather
        // than left pending.
        assertEquals(null to "connected", Engine.contactAction("request", "ali"))
        // Sara was only looked up, so she must not become a contact.
        assertTrue("ali" in srv.server.accounts["me"]!!.contacts && sara.name !in srv.server.accounts["me"]!!.contacts)
    }

    @Test fun hiddenLastSeenWording() {
        // Only the last argument, recently, differs between the two values.
        fun u(recently: Boolean) = UserInfo("x", null, false, null, 0, true, null, null, true, recently)
        assertEquals("اخیراً آنلاین بوده", U.lastSeen(u(true)))
        assertEquals("مدت‌ها پیش آنلاین بوده", U.lastSeen(u(false)))
    }

    @Test fun lockAfterTheDelayNotBeforeAndAWaitAfterFiveWrongPins() {
        AppLock.setPin("1357"); AppLock.timeoutMs = 60_000
        AppLock.onAppStop(); ShadowSystemClock.advanceBy(Duration.ofSeconds(59)); AppLock.onAppStart()
        // 59 s away is under the 60_000 ms timeout, so the app stays unlocked; 61 s at 234 locks
        // it.
        assertFalse(AppLock.locked.value)
        AppLock.onAppStop(); ShadowSystemClock.advanceBy(Duration.ofSeconds(61)); AppLock.onAppStart()
        assertTrue(AppLock.locked.value)
        repeat(5) { assertFalse(AppLock.tryUnlock("0000")) }
        // After five wrong PINs even the right one is refused until the wait ends.
        assertFalse(AppLock.tryUnlock("1357"))                              // refused while waiting
        assertTrue(AppLock.waitMs() > 0)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        // 31 s later the right PIN works, so the wait after five failures is shorter than 31 s.
        assertTrue(AppLock.tryUnlock("1357"))
        assertFalse(AppLock.locked.value)
    }
}
