/*
 * UI tests that sign in as me with ali and sara as peers, open ali's chat in MainActivity and use
 * the long-press message menu. Each test then checks the local database and what the test server
 * or the peers received. The helpers open a chat on a new message from ali, pick a menu item, or
 * send one of my messages and wait until the server confirms it.
 */
package com.valrinix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15–19 from the chat screen's message menu, seen on both accounts. */
@RunWith(RobolectricTestRunner::class)
class ActionsTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * srv is the outer rule, so the server is up before the activity launches and outlives it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    private val server get() = srv.server
    private lateinit var ali: Peer
    private lateinit var sara: Peer

    @Before fun setUp() {
        ali = Peer(server, "ali"); sara = Peer(server, "sara")
        signIn(server, "me", ali, sara)
        waitFor { Engine.connected.value }
    }
    /**
     * Returns the server id of ali's message; the chat is opened by tapping its "ALI" label in the
     * list.
     */
    private fun openWith(text: String): Long {
        val id = ali.send("me", text)
        compose.waitText("ALI"); compose.click("ALI"); compose.waitText(text)
        return id
    }
    /**
     * A long press opens the message menu, then the named item is clicked.
     */
    private fun menu(text: String, item: String) { compose.onNodeWithText(text).performTouchInput { longClick() }; compose.click(item) }
    private fun sendMine(text: String): Msg {
        compose.onNode(hasSetTextAction()).performTextInput(text); compose.onNodeWithContentDescription("ارسال").performClick()
        // An empty outbox and a row with a positive id and status 0 show that the server accepted
        // the send.
        waitFor { Engine.db.outbox().isEmpty() && Engine.db.messages("ali").any { it.text == text && it.id > 0 && it.status == 0 } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size == 1 }  // the echo may show beside the queued row a moment
        // The tick has to be on screen before the returned row is used.
        compose.waitText("✓")
        return Engine.db.messages("ali").first { it.text == text && it.id > 0 }
    }

    /**
     * Edits my message and checks that ali got the new text and that the edit label shows. It then
     * reads the old text in the info dialog's history and has ali edit their own message.
     */
    @Test fun job15_editAndHistory() {
        val theirs = openWith("سلام")
        sendMine("اولی")
        menu("اولی", "ویرایش")
        compose.onNode(hasSetTextAction()).performTextReplacement("دومی"); compose.onNodeWithContentDescription("ارسال").performClick()
        waitFor { ali.texts().contains("دومی") }
        compose.waitText("ویرایش‌شده")
        menu("دومی", "اطلاعات")
        compose.waitText("نسخه‌های قبلی"); compose.waitText("اولی")
        compose.click("باشه")
        // ali's new content is sealed for me as JSON with t and x, the same shape the peer's send
        // produces.
        server.edit("ali", theirs, ali.seal("me", JSONObject().put("t", "text").put("x", "سلام!")), "")
        compose.waitText("سلام!")
    }

    @Test fun job16_deleteForAllAndFailedOnes() {
        val theirs = openWith("پاک شود")
        val m = sendMine("اشتباه")
        // The first click picks the menu item; the second confirms the dialog button with the same
        // text.
        menu("اشتباه", "حذف برای همه"); compose.click("حذف برای همه")
        waitFor { Engine.db.get(m.id) == null }
        // The message must be gone from the server too, not only hidden locally.
        assertNull(server.messages[m.id])
        server.delete("ali", theirs)
        waitFor { Engine.db.get(theirs) == null }
        server.accounts["me"]!!.contacts -= "ali"                       // refused: the message fails
        compose.onNode(hasSetTextAction()).performTextInput("نمی‌رسد"); compose.onNodeWithContentDescription("ارسال").performClick()
        // The failed row offers a retry; ali is added back as a contact before the retry so that
        // it delivers.
        compose.waitText("تلاش دوباره")
        server.accounts["me"]!!.contacts += "ali"
        compose.click("تلاش دوباره")
        waitFor { ali.texts().contains("نمی‌رسد") }
        // The text is typed first and the contact removed afterwards, so this send is refused.
        compose.onNode(hasSetTextAction()).performTextInput("این یکی نه")
        server.accounts["me"]!!.contacts -= "ali"
        compose.onNodeWithContentDescription("ارسال").performClick()
        // Delete on the failed row removes it from the local database.
        compose.waitText("تلاش دوباره"); compose.click("حذف")
        waitFor { Engine.db.messages("ali").none { it.text == "این یکی نه" } }
    }

    @Test fun job17_reactSeeWhoAndRemoveMine() {
        val theirs = openWith("خبر خوب")
        menu("خبر خوب", "👍")
        // Waits until the server's log under ali holds a react call carrying 👍.
        waitFor { server.logs["ali"].orEmpty().any { it.name == "react" && it.data.optString("emoji") == "👍" } }
        server.react("ali", theirs, "❤️")
        // The stored map holds one reaction per user.
        waitFor { Engine.db.get(theirs)!!.reactions == mapOf("me" to "👍", "ali" to "❤️") }
        // Removing my reaction must leave ali's in place.
        menu("خبر خوب", "واکنش‌ها")
        compose.waitText("حذف واکنش من"); compose.click("حذف واکنش من")
        waitFor { Engine.db.get(theirs)!!.reactions == mapOf("ali" to "❤️") }
    }

    @Test fun job18_pinBarAndAfterReconnect() {
        val theirs = openWith("مهم")
        menu("مهم", "سنجاق")
        compose.waitText("📌 پیام پین‌شده")
        assertEquals(theirs, server.pins["ali|me"])
        // Dropping the streams forces a reconnect, after which the pin must be loaded again from
        // the server.
        server.dropStreams()
        waitFor { Engine.pins.value["ali"] == theirs && Engine.connected.value }
        // Unpinning with the bar's icon clears both the server and the local map.
        compose.onNodeWithContentDescription("برداشتن").performClick()
        waitFor { server.pins.isEmpty() && Engine.pins.value.isEmpty() }
    }

    @Test fun job19_forwardWithAndWithoutSender() {
        sara.send("me", "سارا هستم")                                   // targets are existing conversations
        openWith("دست به دست")
        menu("دست به دست", "فوروارد")
        compose.click("SARA"); compose.click("ارسال")
        waitFor { sara.inbox().any { it.second.optString("x") == "دست به دست" } }
        // Forwarding one message this way keeps the original sender in ff.
        assertEquals("ali", sara.inbox().first { it.second.optString("x") == "دست به دست" }.second.getString("ff"))
        ali.send("me", "بعدش"); compose.waitText("بعدش")
        menu("دست به دست", "انتخاب"); compose.click("بعدش")
        // Among the clickable siblings of the count that have no text, index 0 is close and index
        // 1 is the forward icon.
        compose.waitText("2 پیام انتخاب شد")
        // the selection bar: close, count, forward (an icon without text)
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("2 پیام انتخاب شد")) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))[1].performClick()
        // Clicks the one toggle in the forward dialog; the last assertion shows that this drops
        // the sender.
        compose.click("SARA"); compose.onNode(isToggleable()).performClick(); compose.click("ارسال")
        waitFor { sara.texts().count { it == "دست به دست" } == 2 && sara.texts().contains("بعدش") }
        // Two messages forwarded together arrive oldest first.
        assertEquals(listOf("دست به دست", "بعدش"), sara.texts().takeLast(2))      // oldest first
        assertFalse(sara.inbox().last { it.second.optString("x") == "دست به دست" }.second.has("ff"))
    }
}
