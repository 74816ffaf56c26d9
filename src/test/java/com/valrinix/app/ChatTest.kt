/*
 * Runs chat-screen flows under Robolectric. Each test signs in "me" with ali as a contact and
 * waits for the Engine connection before it begins. A test either opens an existing conversation
 * by its title or starts one from the new-chat list. It then acts through long-press menus,
 * top-bar icons and the text field, and checks both the screen and the state in Engine, its
 * database or the server.
 */
package com.valrinix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 8, 9, 10, 20, 21 and 32 through the chat screen, opened from the conversation list. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    /**
     * Read through a getter because ServerRule assigns srv.server in before(), which runs after
     * this class's fields are initialised.
     */
    private val server get() = srv.server
    private lateinit var ali: Peer

    @Before fun setUp() {
        ali = Peer(server, "ali")
        signIn(server, "me", ali)
        // waitFor idles the main looper on each poll, so the connection work posted there can
        // finish.
        waitFor { Engine.connected.value }
    }
    private fun open(title: String = "ALI") { compose.waitText(title); compose.click(title) }
    /** A chat with no message yet starts from the new-chat list. */
    private fun start() { compose.waitText("گفتگوها"); compose.onNodeWithContentDescription("گفتگوی تازه").performClick(); open() }
    private fun input() = compose.onNode(hasSetTextAction())
    /**
     * GetTextLayoutResult hands its results to the lambda, which collects them into the list;
     * single() fails unless exactly one layout comes back.
     */
    private fun layoutOf(text: String) = mutableListOf<TextLayoutResult>()
        .also { l -> compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(l) } }.single()

    @Test fun job8_replyQueuedOfflineThenSent() {
        val first = ali.send("me", "سلام")
        open(); compose.waitText("سلام")
        compose.onNodeWithText("سلام").performTouchInput { longClick() }
        compose.click("پاسخ"); compose.waitText("پاسخ به ALI")
        val live = System.getProperty("valrinix.server")
        // Port 1 on loopback makes the send fail, so the reply stays in the outbox and shows the
        // clock mark.
        System.setProperty("valrinix.server", "127.0.0.1:1")              // offline
        input().performTextInput("جواب"); compose.onNodeWithContentDescription("ارسال").performClick()
        compose.waitText("🕓")
        assertEquals(1, Engine.db.outbox().size)
        System.setProperty("valrinix.server", live!!)
        // Restoring the address alone does not resend anything; flushAll pushes the outbox. The
        // check then requires ali's copy to carry r equal to the original message's id.
        Engine.flushAll()
        waitFor { ali.inbox().any { it.second.optString("x") == "جواب" && it.second.optLong("r") == first } }
        compose.waitText("✓")
    }

    @Test fun job9_ticksMoveToSeenAndSeenBy() {
        // changed() tells "me" that its groups changed, so the new group appears in the list.
        server.addGroup("#g", "گروه", listOf("me", "ali")); server.changed("groups", "me")
        open("گروه")
        input().performTextInput("خواندی؟"); compose.onNodeWithContentDescription("ارسال").performClick()
        // Waits until the outbox is empty and the group holds a row with a positive id, which is
        // the row single() takes next.
        waitFor { ali.texts().contains("خواندی؟") && Engine.db.outbox().isEmpty() && Engine.db.messages("#g").any { it.id > 0 } }
        val m = Engine.db.messages("#g").single { it.id > 0 }
        // Acknowledging with m.id in both positions moves the tick to 4. LiveTest shows that 0 in
        // the last position gives only 3.
        server.ack("ali", "#g", m.id, m.id)
        waitFor { Engine.tickOf(m, Engine.receipts.value) == 4 }
        compose.waitText("✓✓")
        compose.onNodeWithText("خواندی؟").performTouchInput { longClick() }
        compose.click("دیده‌شده توسط")
        compose.waitText("✓✓ دیده‌اند (1)")
    }

    @Test fun job10_typingShownAndSent() {
        start()
        // The typing signal is sent raw as "1", not sealed like call signals.
        server.signal("ali", "me", "sig_typing", "1")
        compose.waitText("در حال نوشتن…")
        fun width(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.width
        // Two top-bar icons measuring the same width shows that neither one was squeezed.
        assertEquals(width("🔍"), width("🔑"))                               // the top bar fits the default screen
        input().performTextInput("د")
        // A single typed character must send a typing signal to ali, read back from the server's
        // log.
        waitFor { server.logs["ali"].orEmpty().any { it.name == "signal" && it.data.getString("kind") == "sig_typing" } }
    }

    @Test fun job20_searchInsideTheConversation() {
        ali.send("me", "قرار فردا"); ali.send("me", "چیز دیگر")
        open(); compose.waitText("چیز دیگر")
        compose.click("🔍")
        // Index 0 is the search field, since the message input also accepts text.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("فردا")
        compose.waitUntil(5000) {          // results come a moment after the query: wait for them, not for an empty list
            compose.onAllNodesWithText("چیز دیگر").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("قرار فردا").fetchSemanticsNodes().size == 1
        }
    }

    /**
     * Native graphics at 360dp width, so text layout measures real glyph widths.
     */
    @Test @Config(qualifiers = "w360dp") @GraphicsMode(GraphicsMode.Mode.NATIVE) fun job21_muteAlwaysThenUnmute() {
        start()
        // If the laid-out width is at least the text's maximum intrinsic width, the name was not
        // clipped or ellipsized.
        layoutOf("ALI").let { assertTrue(it.size.width >= it.multiParagraph.intrinsics.maxIntrinsicWidth) }   // the name is whole at 360dp
        compose.click("🔔"); compose.click("Mute always")
        compose.waitText("🔕")
        assertEquals(Prefs.MUTE_FOREVER, Prefs.mutedUntil("ali"))
        compose.click("🔕"); compose.click("Unmute")
        compose.waitText("🔔")
        assertTrue(!Prefs.isMuted("ali"))
    }

    @Test fun job32_emojiPanelAndBigEmoji() {
        ali.send("me", "😀")
        open(); compose.waitText("😀")
        // A message of a single emoji is laid out at font size 48.
        assertEquals(48f, layoutOf("😀").layoutInput.style.fontSize.value)
        compose.click("😊")
        compose.waitText("هنوز ایموجی‌ای نفرستاده‌اید")
    }
}
