/*
 * Checks the rules Engine applies to incoming stream events by calling Engine.handleEvent
 * directly, with bodies ali seals. The rules covered are ordering, duplicates, unreadable bodies,
 * key changes, a revoked session and notification switches. event() builds the same fields the
 * server's send puts in a msg event, with ts defaulting to the id. setUp still signs in and waits
 * for the stream, so revocation can act on a live connection.
 */
package com.valrinix.app

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that receiving rests on: order, duplicates, unreadable messages, keys, 401, notification switches. */
@RunWith(RobolectricTestRunner::class)
class StreamRulesTest {
    @get:Rule val srv = ServerRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var ali: Peer

    @Before fun setUp() {
        Engine.init(app)
        ali = Peer(srv.server, "ali")
        signIn(srv.server, "me", ali)
        waitFor { Engine.connected.value }
    }
    private fun event(id: Long, body: String, to: String = "me", ts: Long = id) = Engine.handleEvent("msg",
        JSONObject().put("id", id).put("from", "ali").put("to", to).put("ts", ts).put("body", body).toString())
    private fun text(t: String) = JSONObject().put("t", "text").put("x", t)

    @Test fun outOfOrderAndDuplicateEventsAreStoredOnceInOrder() {
        // 2005 arrives before 2003, and a different body then arrives again under id 2005.
        event(2005, ali.seal("me", text("دوم")))
        event(2003, ali.seal("me", text("اول")))
        event(2005, ali.seal("me", text("تکرار")))
        // Rows are ordered by id, not by arrival, and the second 2005 is ignored, so its text
        // never appears.
        assertEquals(listOf("اول", "دوم"), Engine.db.messages("ali").map { it.text })
        // last_id holds the highest id seen, 2005; two unread messages remain.
        assertEquals(2005, Engine.prefs.getLong("last_id", 0))
        assertEquals(2, Engine.db.summary("ali").unread)
    }

    @Test fun unreadableMessageIsLockedAndAChangedKeyIsFlagged() {
        // An envelope with an empty keys map has no key for me, so the message is kept as
        // LOCKED_TEXT.
        event(3001, "{\"spk\":\"${ali.id.pubB64}\",\"iv\":\"AAAA\",\"ct\":\"AAAA\",\"keys\":{}}")
        assertEquals(LOCKED_TEXT, Engine.db.get(3001)!!.text)
        val newKey = Crypto.generateIdentity()
        // A body sealed under a new key for ali still opens, and the conversation is flagged as
        // having a changed key.
        event(3002, ali.seal("me", text("با کلید تازه"), newKey))
        assertEquals("با کلید تازه", Engine.db.get(3002)!!.text)
        assertTrue(Engine.db.keyChanged("ali"))
    }

    @Test fun revokedSessionEndsItOnTheNextConnect() {
        // Revoking removes me's sessions and wakes the stream, which then ends. The next connect
        // gets 401, after which Engine signs out and clears the token.
        srv.server.revoke("me")
        waitFor { !Engine.signedIn.value }
        assertEquals(null, Api.token)
    }

    @Test fun mutedChatsAndSwitchedOffTypesStaySilent() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        srv.server.addGroup("#g", "گروه", listOf("me", "ali")); Engine.refreshGroups()
        Prefs.notifyPrivate = false
        event(4001, ali.seal("me", text("خاموش")))
        Prefs.notifyPrivate = true; Prefs.mute("ali", 60_000)
        // 4001 arrives with private notifications off, and 4002 while ali is muted for 60 s.
        event(4002, ali.seal("me", text("ساکت")))
        Prefs.notifyGroups = false
        event(4003, ali.seal("#g", text("گروه خاموش")), to = "#g")
        // 4003 is a group message with group notifications off, so all three stayed silent.
        assertEquals(0, nm.allNotifications.size)
        Prefs.unmute("ali")
        event(4004, ali.seal("me", text("بیدار")))
        // Once ali is unmuted, 4004 is the first message to notify.
        assertEquals(1, nm.allNotifications.size)
    }
}
