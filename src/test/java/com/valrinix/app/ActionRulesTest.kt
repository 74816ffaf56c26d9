/*
 * Calls Engine directly against the test server, with ali as a scripted peer, and checks each
 * action's returned error text and what stays in the local database. Every test starts signed in
 * as me with a live connection.
 */
package com.valrinix.app

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The branches of the message actions: rollback, the edit window, refused delete, pins replaced and cleared. */
@RunWith(RobolectricTestRunner::class)
class ActionRulesTest {
    @get:Rule val srv = ServerRule()
    private lateinit var ali: Peer

    @Before fun setUp() {
        Engine.init(ApplicationProvider.getApplicationContext())
        ali = Peer(srv.server, "ali"); signIn(srv.server, "me", ali)
        waitFor { Engine.connected.value }
    }
    /**
     * Has ali send through the server, waits until the message is stored locally and returns that
     * row.
     */
    private fun received(text: String): Msg {
        val id = ali.send("me", text)
        waitFor { Engine.db.get(id) != null }
        return Engine.db.get(id)!!
    }

    @Test fun failedReactionIsRolledBack() = runBlocking {
        val m = received("سلام")
        srv.server.delete("ali", m.id)
        waitFor { Engine.db.get(m.id) == null }
        // Reinserting the deleted row leaves a local copy that the server no longer has, the state
        // the rollback needs.
        Engine.db.insert(m)                                                  // still shown here, gone there
        assertEquals("این پیام دیگر وجود ندارد", Engine.react(m, "👍"))
        // The optimistic reaction must be gone from the stored row after the refusal.
        assertEquals(emptyMap<String, String>(), Engine.db.get(m.id)!!.reactions)
    }

    @Test fun editAfterTheWindowIsRefused() = runBlocking {
        Engine.sendText("ali", "قدیمی", null)
        waitFor { Engine.db.messages("ali").any { it.id > 0 && it.status == 0 } }
        val m = Engine.db.messages("ali").first { it.id > 0 }
        val start = System.currentTimeMillis()
        // Moves the server clock 49 hours ahead, one hour past the 48-hour limit named in the
        // expected text.
        srv.server.now = { start + 49 * 3_600_000L }
        assertEquals("فقط تا ۴۸ ساعت بعد از ارسال می‌شود پیام را ویرایش کرد", Engine.editMessage(m, "تازه"))
        // The stored text must be unchanged after the refused edit.
        assertEquals("قدیمی", Engine.db.get(m.id)!!.text)
    }

    @Test fun refusedDeleteKeepsTheMessageAndAFailedCopyKeepsTheOriginalsFile() = runBlocking {
        val m = received("مال علی")
        // A non-null return means the delete of ali's message was refused, and the row must
        // survive.
        assertNotNull(Engine.deleteForAll(m))
        assertNotNull(Engine.db.get(m.id))
        val file = java.io.File(Engine.dlDir(), "pic.jpg").apply { writeBytes(ByteArray(10)) }
        // The forwarded copy points at the original's file and goes to a user with no key.
        Engine.forward(listOf(m.copy(type = "image", fileId = "f1", localPath = file.path)), listOf("nobody"), false)
        val copy = Engine.db.messages("nobody").single()
        assertEquals(2, copy.status)                                         // no key for "nobody": failed
        Engine.deleteLocal(copy)
        // Deleting the failed copy must not remove the file the original still uses.
        assertTrue(file.exists())
    }

    @Test fun pinIsReplacedThenCleared() = runBlocking {
        val a = received("یک"); val b = received("دو")
        Engine.pinMessage("ali", a.id); Engine.pinMessage("ali", b.id)
        // The second pin replaces the first both locally and on the server, which keys pins as
        // "ali|me".
        assertEquals(b.id, Engine.pins.value["ali"]); assertEquals(b.id, srv.server.pins["ali|me"])
        Engine.pinMessage("ali", null)
        assertEquals(null, Engine.pins.value["ali"]); assertEquals(null, srv.server.pins["ali|me"])
    }
}
