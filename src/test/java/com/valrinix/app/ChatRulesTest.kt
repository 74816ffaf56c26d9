/*
 * Drives the chat screen under Robolectric against a fresh server from ServerRule, checking the
 * input rules and what survives a failed attachment. The first test opens a new chat with ALI and
 * tries blank, over-long and limit-length text, then edits one of its own messages. The second
 * test calls the image-pick closure directly and then queries the message store's search. Both
 * tests sign in "me" with ali as a contact before doing anything else.
 */
package com.valrinix.app

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat screen rests on: blank text, the 4000-character limit, the kept reply, search escaping. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * srv is the outer rule, so the server is running and the address property is set before the
     * activity launches, and the server stops only after the activity rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)

    /**
     * Builds an incoming text row in the "ali" conversation, with [id] passed in two positions.
     * Tests change fields with copy, as the first test does with mine and sender.
     */
    private fun msg(id: Long, text: String) = Msg(id, "ali", "ali", false, id, "text", text, null, null, null, 0, null, 0, 0, 0, null, null, null, true)

    @Test fun blankTextCannotBeSentAndLongTextIsRefused() {
        val ali = Peer(srv.server, "ali"); signIn(srv.server, "me", ali)
        compose.waitText("گفتگوها"); compose.onNodeWithContentDescription("گفتگوی تازه").performClick(); compose.click("ALI")
        val input = compose.onNode(hasSetTextAction())
        input.performTextInput("   ")
        // With only spaces typed, the send node is absent altogether, not merely disabled.
        assertTrue(compose.onAllNodesWithContentDescription("ارسال").fetchSemanticsNodes().isEmpty())
        input.performTextReplacement("x".repeat(4001))
        // A 4001-character replacement is refused as a whole: the field keeps its previous three
        // spaces instead of being cut to 4000.
        assertEquals("   ", compose.onNode(hasSetTextAction()).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text)
        input.performTextReplacement("x".repeat(4000))
        // Exactly 4000 characters is accepted, so the limit is inclusive.
        compose.onNodeWithContentDescription("ارسال").assertExists()
        // The row is written straight to the database, and Engine.tick is bumped so the screen
        // reads it again.
        Engine.db.insert(msg(1, "اصل").copy(mine = true, sender = "me")); Engine.tick.value++
        compose.waitText("اصل")
        compose.onNode(androidx.compose.ui.test.hasText("اصل")).performTouchInput { longClick() }
        compose.click("ویرایش")
        input.performTextReplacement(" ")
        // While editing, blank text leaves the send button on screen but disabled, unlike a fresh
        // draft, where it is not shown at all.
        compose.onNodeWithContentDescription("ارسال").assertIsNotEnabled()
    }

    /**
     * runBlocking supplies the CoroutineScope that the closure's invoke takes as its argument.
     */
    @Test fun failedAttachmentKeepsTheReplyAndSearchEscapesWildcards() = runBlocking {
        val ali = Peer(srv.server, "ali"); signIn(srv.server, "me", ali)
        val reply = mutableStateOf<Msg?>(msg(7, "سؤال"))
        val error = mutableStateOf<String?>(null)
        // No provider serves this content URI, so reading it fails; the closure should set error
        // and leave reply untouched.
        ChatScreenPickImageClosure("ali", Uri.parse("content://nowhere/1"), mutableStateOf(false), reply, error).invoke(this)
        assertNotNull(error.value); assertNotNull(reply.value)
        Engine.db.insert(msg(10, "تخفیف 50%_x امروز")); Engine.db.insert(msg(11, "تخفیف 50ab_x")); Engine.db.insert(msg(12, "505_x"))
        // "%" and "_" must match literally. Read as LIKE wildcards, "50%_x" would also match id 11
        // ("50" + "a" + "b" + "_x") and id 12 ("50" + "5" + "_" + "x"), so only id 10 is expected.
        assertEquals(listOf(10L), Engine.db.search("ali", "50%_x").map { it.id })
    }
}
