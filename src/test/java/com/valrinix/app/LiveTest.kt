/*
 * Exercises live traffic from MainActivity while ali and sara send through the server as real
 * sealed accounts. Each test signs in "me" with both as contacts and waits for the connection. The
 * tests cover receiving across a reconnect, list ordering and badges, receipt ticks, replying and
 * marking read from a notification, and group messages. Checks read the Engine's database and
 * summaries as well as what the peers can decrypt.
 */
package com.valrinix.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 7, 9, 22 and 25 from MainActivity, with a second account played through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    private val server get() = srv.server
    private lateinit var ali: Peer
    private lateinit var sara: Peer

    @Before fun setUp() {
        ali = Peer(server, "ali"); sara = Peer(server, "sara")
        signIn(server, "me", ali, sara)
        compose.waitUntil(10_000) { Engine.connected.value }
    }
    /**
     * compose.waitUntil alone does not idle the main looper; idling it on each poll lets posted
     * work, such as notifications, run.
     */
    private fun until(ms: Long = 10_000, c: () -> Boolean) = compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); c() }

    @Test fun job6_receivesLiveAndAfterReconnect() {
        ali.send("me", "سلام از علی")
        compose.waitText("سلام از علی")
        assertEquals("سلام از علی", Engine.db.messages("ali").single().text)
        // The app is signed in and on screen, so the server marks "me" online.
        assertTrue(server.accounts["me"]!!.online)                        // signed in on screen: visible
        // All streams are cut, so the second message arrives only if the app reconnects.
        server.dropStreams()
        ali.send("me", "دوباره")
        compose.waitText("دوباره")
    }

    @Test fun job7_listSortsCountsPinsDraftsAndMutes() {
        ali.send("me", "یک"); ali.send("me", "دو")
        until { Engine.db.summary("ali").unread == 2 }
        sara.send("me", "پیام سارا")
        compose.waitText("پیام سارا")
        // Most recent first: sara's message came after ali's two.
        assertEquals(listOf("sara", "ali"), Engine.summaries().map { it.convo })
        compose.waitText("2")
        // Pinning ali moves it ahead of sara's newer message, as 515 checks.
        Prefs.togglePinned("ali"); Prefs.setDraft("sara", "نیمه"); Prefs.mute("ali", null)
        compose.waitText("پیش‌نویس: نیمه"); compose.waitText("📌"); compose.waitText("🔕")
        assertEquals(listOf("ali", "sara"), Engine.summaries().map { it.convo })
    }

    @Test fun job9_receiptsMoveTicksAndSeenBy() {
        Engine.sendText("ali", "رسید؟", null)
        // Waits until there is exactly one row and its status is 0.
        until { ali.texts().contains("رسید؟") && Engine.db.messages("ali").let { it.size == 1 && it[0].status == 0 } }
        val m = Engine.db.messages("ali").single()
        // A message the server holds shows tick 2. An ack with 0 as the last value raises it to 3,
        // and one with m.id raises it to 4.
        assertEquals(2, Engine.tickOf(m, Engine.receipts.value))
        server.ack("ali", "me", m.id, 0)
        until { Engine.tickOf(m, Engine.receipts.value) == 3 }
        server.ack("ali", "me", m.id, m.id)
        until { Engine.tickOf(m, Engine.receipts.value) == 4 }
        assertEquals(listOf("ali"), Engine.readersOf(m).first)
        val theirs = ali.send("me", "دیدم")
        // The app must acknowledge delivery of ali's message, so the server's receipt for ("me",
        // "ali") records its id.
        until { server.receipts["me" to "ali"]?.first == theirs }               // delivered, acked by the app
    }

    @Test fun job22_notificationReplyAndMarkRead() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // CREATED takes the activity off screen, so the incoming message must raise a
        // notification.
        compose.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)   // app in background
        ali.send("me", "بیداری؟")
        val nm = app.getSystemService(NotificationManager::class.java)
        until { shadowOf(nm).allNotifications.isNotEmpty() }
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("ALI", n.extras.getString("android.title"))
        val input = RemoteInput.Builder(NotifActions.KEY_TEXT).build()
        val fill = Intent().also { RemoteInput.addResultsToIntent(arrayOf(input), it, Bundle().apply { putCharSequence(NotifActions.KEY_TEXT, "بیدارم") }) }
        // Action 0 is the reply. Its intent is filled with a RemoteInput result under KEY_TEXT,
        // and the reply must reach ali.
        n.actions[0].actionIntent.send(app, 0, fill)
        until { ali.texts().contains("بیدارم") }
        // Action 1 marks the conversation read, bringing unread to 0.
        n.actions[1].actionIntent.send()
        until { Engine.db.summary("ali").unread == 0 }
    }

    @Test fun job25_groupMessagesBothWays() {
        server.addGroup("#team", "تیم", listOf("me", "ali", "sara"))
        // changed() tells "me" that its groups changed, so the group appears in the list.
        server.changed("groups", "me")
        compose.waitText("تیم")
        ali.send("#team", "سلام تیم")
        // In a group, the list prefixes the text with the sender's display name.
        compose.waitText("ALI: سلام تیم")
        Engine.sendText("#team", "سلام همه", null)
        until { sara.texts().contains("سلام همه") }
        assertTrue(Engine.isGroup("#team"))
    }
}
