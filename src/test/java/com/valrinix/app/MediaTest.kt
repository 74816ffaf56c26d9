/*
 * Drives MainActivity's Compose UI against the test server, with the peer ali on the far side. The
 * cases are attaching an image and a multi-frame file, an incoming image downloading and opening
 * in a viewer, recording and playing voice notes, sharing and opening a location, and clearing
 * media from settings. The rule chain starts the server before the activity launches. setUp has
 * ali send a text, then opens that chat, so every test starts inside the conversation with ali.
 * Results are checked on ali's side through inbox(), whose entries pair a sender with a decoded
 * payload.
 */
package com.valrinix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import android.media.MediaRecorder
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The microphone under Robolectric: it writes a few bytes where the recorder writes. */
@Implements(MediaRecorder::class)
class Mic : ShadowMediaRecorder() {
    /**
     * A non-empty 3000-byte file appears wherever the app records, so stopping a recording leaves
     * something to send.
     */
    @Implementation override fun setOutputFile(path: String) { super.setOutputFile(path); File(path).writeBytes(ByteArray(3000) { 7 }) }
}

/** Jobs 11–14 and 29 from the chat screen and settings, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * srv is the outer rule, so the server is up before compose launches MainActivity and is
     * stopped only after it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var ali: Peer

    @Before fun setUp() {
        ali = Peer(srv.server, "ali")
        signIn(srv.server, "me", ali)
        until { Engine.connected.value }
        ali.send("me", "سلام"); compose.waitText("ALI"); compose.click("ALI"); compose.waitText("سلام")
    }
    /** Waits letting both the main looper and Compose's clock run. */
    private fun until(ms: Long = 10_000, c: () -> Boolean) = compose.waitUntil(ms) { shadowOf(android.os.Looper.getMainLooper()).idle(); c() }
    /**
     * Makes a solid-colour PNG of the given size; PNG is lossless, so the quality argument has no
     * effect on it.
     */
    private fun png(w: Int, h: Int) = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
    /** Picks [bytes] named [name] through the attach menu's [item]. */
    private fun attach(item: String, name: String, bytes: ByteArray) {
        val f = File(app.cacheDir, name).apply { writeBytes(bytes) }
        // Only one node should be clickable with no text, no content description and no text
        // input: the attach button. onNode fails if several nodes match.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and !hasSetTextAction()).performClick()
        compose.click(item)
        compose.pick(compose.activity, f)
    }
    /**
     * Gives the payload of the first message in ali's inbox that came from me with the given type,
     * or null if there is none yet.
     */
    private fun sentOf(type: String) = ali.inbox().firstOrNull { it.first == "me" && it.second.optString("t") == type }?.second

    @Test fun job11_imageAndAFileOfSeveralFramesReachTheOtherSide() {
        val img = png(64, 48)
        attach("🖼 عکس", "photo.png", img)
        until { sentOf("image") != null }
        val p = sentOf("image")!!
        // The width is read from the payload, and the sent bytes are compared with the original
        // PNG exactly.
        assertEquals(64, p.getInt("w")); assertArrayEquals(img, ali.fileOf(p))
        // The same 2,500,000-byte size makes three sealed frames, so this upload needs more than
        // one frame and gets a longer wait.
        val big = ByteArray(2_500_000) { (it % 251).toByte() }
        attach("📎 فایل", "big.bin", big)
        until(30_000) { sentOf("file") != null }
        assertEquals("big.bin", sentOf("file")!!.getString("fn")); assertArrayEquals(big, ali.fileOf(sentOf("file")!!))
    }

    @Test fun job12_imageDownloadsByItselfAndOpensInTheViewer() {
        // ali sends an image without me opening it; the node described as "عکس" appears only once
        // the app shows the downloaded picture.
        ali.sendFile("me", "image", png(40, 30), org.json.JSONObject().put("w", 40).put("h", 30))
        val picture = SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("عکس"))
        until { compose.onAllNodes(picture).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("عکس"))).performClick()
        compose.waitUntil(5000) { compose.onAllNodes(androidx.compose.ui.test.isDialog()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test @Config(shadows = [Mic::class]) fun job13_recordSendAndPlayVoiceNotes() {
        // The permission is granted ahead of time, so pressing the mic records at once; Mic
        // provides the file.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val mic = compose.onNodeWithText("🎤")
        mic.performTouchInput { down(center) }
        compose.waitText("برای لغو به کنار بکشید")
        // Releasing without a sideways drag sends the note instead of cancelling it.
        mic.performTouchInput { up() }
        until { sentOf("voice") != null }
        // The sent voice payload carries 50 comma-separated waveform values.
        assertEquals(50, sentOf("voice")!!.getString("wv").split(',').size)
        val id = ali.sendFile("me", "voice", ByteArray(2000) { 3 }, org.json.JSONObject().put("d", 4000L))
        // d is 4000 ms, which the chat shows as 0:04.
        compose.waitText("0:04")
        val fid = JSONObjectOf(ali, id).getString("f")
        // Robolectric's MediaPlayer can prepare only sources it has media info for. This registers
        // the downloaded file under mediaDir with a duration of 4000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(File(Engine.mediaDir(), fid).absolutePath), ShadowMediaPlayer.MediaInfo(4000, 0))
        val plays = compose.onAllNodes(hasClickAction() and androidx.compose.ui.test.hasText("▶"))
        // Of all the play buttons, the one lowest on screen (largest top) is ali's, the newest.
        plays[plays.fetchSemanticsNodes().withIndex().maxBy { it.value.boundsInRoot.top }.index].performClick()   // the newest, ali's
        until { VoicePlayer.playing.value == id }
        compose.waitText("⏸")
    }
    /**
     * The server hands each message to its sender too, so ali's inbox holds ali's own copy of
     * message id. It is matched by the sender the server stored and by the 2000-byte size.
     */
    private fun JSONObjectOf(p: Peer, id: Long) = p.inbox().first { srv.server.messages[id]?.getString("from") == it.first && it.second.optLong("sz") == 2000L }.second

    @Test fun job14_shareLocationAndOpenItOnAMap() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // GPS is enabled and given one fix at 35.7, 51.4 with an accuracy of 12 m.
        lm.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; accuracy = 12f; time = System.currentTimeMillis() })
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and !hasSetTextAction()).performClick()
        compose.click("📍 موقعیت مکانی")
        // The preview shows five decimals; lc is sent as "lat,lon,accuracy", with 12f written as
        // 12.
        compose.waitText("35.70000, 51.40000"); compose.click("ارسال")
        until { sentOf("location") != null }
        assertEquals("35.7,51.4,12", sentOf("location")!!.getString("lc"))
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("📍 موقعیت مکانی")).fetchSemanticsNodes().size == 1 }  // the echo may show beside the queued row a moment
        compose.click("📍 موقعیت مکانی")
        // Clicking the sent location starts an activity whose uri uses the geo scheme.
        assertEquals("geo", shadowOf(app).nextStartedActivity.data!!.scheme)
    }

    @Test fun job29_clearMediaKeepsUnsentAndSetsAutoDownload() {
        val sent = File(Engine.mediaDir(), "sent.bin").apply { writeBytes(ByteArray(10)) }
        val unsent = File(Engine.mediaDir(), "out_1").apply { writeBytes(ByteArray(10)) }
        // A message row that names unsent.path, so clearing media must spare that file while it
        // deletes sent.bin.
        Engine.db.insert(Msg(-5, "ali", "me", true, 1, "file", "", null, "a", null, 10, Crypto.newFileKey(), 0, 0, 0, null, null, unsent.path, true, 1))
        compose.click("→"); compose.click("⚙")
        compose.click("پاک کردن رسانه‌ها")
        // Waiting for sent.bin to go first shows the clear has run before unsent is checked.
        until { !sent.exists() }
        assertTrue(unsent.exists())
        compose.click("فقط با وای‌فای")
        assertEquals(Prefs.AUTO_WIFI, Prefs.autoDownload)
    }
}
