/*
 * Tests CallManager through the chat UI, with ali and sara as peers whose call signals go through
 * the test server. Each test starts with audio, camera and notification permissions granted and
 * all three users connected. The helpers fetch the latest signal of a kind that a peer got, build
 * a minimal SDP and read the call's log row in ali's chat. tearDown ends any call, since
 * CallManager's state outlives a single test.
 */
package com.valrinix.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

/** Job 31: a video call from the chat's 📹 to hang-up, then the call's branches, ali played through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val srv = ServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(srv).around(compose)
    private val server get() = srv.server
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var ali: Peer
    private lateinit var sara: Peer

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        ali = Peer(server, "ali"); sara = Peer(server, "sara")
        synchronized(server) { server.accounts["ali"]!!.devices["phone"] = true }      // ali has a stream open
        signIn(server, "me", ali, sara)
        // Three users are expected: me, ali and sara.
        waitFor { Engine.connected.value && Engine.users.value.size == 3 }
    }
    /**
     * CallManager is an object, so its state would carry into the next test without this.
     */
    @After fun tearDown() = CallManager.endCall("", false)

    private fun phase() = CallManager.state.value.phase
    /**
     * Always an audio m-line, plus a video one only for video calls.
     */
    private fun sdp(video: Boolean) = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + if (video) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else ""
    /** What [p] got of [kind], waited for. */
    private fun got(p: Peer, kind: String): JSONObject { waitFor { p.signals().any { it.first == kind } }; return p.signals().last { it.first == kind }.second }
    private fun callLog() = Engine.db.messages("ali").single { it.type == "call" }.text
    /**
     * Reads CallManager's private pendingIce list by reflection to count the ICE candidates held
     * back.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parked() = CallManager::class.java.getDeclaredField("pendingIce").apply { isAccessible = true }.get(CallManager) as List<Any>

    @Test fun job31_videoCallFromChatToHangUp() {
        // Adds camera "0" so the video call has a device to open.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        ali.send("me", "زنگ بزنم؟")
        compose.waitText("ALI"); compose.click("ALI"); compose.waitText("زنگ بزنم؟")
        compose.click("📹")
        compose.waitText("زنگ می‌خورد")
        val invite = got(ali, "sig_invite")
        assertTrue(invite.getBoolean("video") && "m=video" in invite.getString("sdp"))
        // ali answers with a video SDP, which moves the call to ACTIVE.
        ali.signal("sig_accept", JSONObject().put("callId", invite.getString("callId")).put("sdp", sdp(true)))
        waitFor { phase() == CallPhase.ACTIVE }
        compose.mainClock.autoAdvance = false                                        // the timer ticks while ACTIVE
        assertNotNull(CallManager.remoteTrack.value); assertNotNull(CallManager.localTrack.value)
        // One click each on mute, speaker, camera off and flip camera; the next line checks the
        // resulting flags.
        listOf("بی‌صدا", "بلندگو", "دوربین خاموش", "چرخش دوربین").forEach { compose.click(it) }
        CallManager.state.value.let { assertTrue(it.muted && !it.speaker && it.camOff && !it.front) }
        compose.click("قطع تماس")
        assertEquals(invite.getString("callId"), got(ali, "sig_hangup").getString("callId"))
        compose.mainClock.autoAdvance = true
        // The log row ends with the call's duration, under ten seconds here.
        compose.waitText("📞 تماس تصویری — 00:0")
    }

    @Test fun incoming_busyToSecondInviteThenDecline() {
        ali.signal("sig_invite", JSONObject().put("callId", "c1").put("video", false).put("sdp", sdp(false)))
        compose.waitText("تماس می‌گیرد")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        assertNotNull(nm.allNotifications.single().fullScreenIntent)
        // A second invite while the first is ringing is refused to sara with reason busy, and
        // ali's call keeps ringing.
        sara.signal("sig_invite", JSONObject().put("callId", "c2").put("video", true).put("sdp", sdp(true)))
        assertEquals("busy", got(sara, "sig_reject").getString("reason"))
        assertEquals("ali" to CallPhase.INCOMING, CallManager.state.value.let { it.peer to it.phase })
        compose.click("رد")
        // Declining sends a reject with no reason, unlike the busy one.
        assertEquals("c1" to "", got(ali, "sig_reject").let { it.getString("callId") to it.optString("reason") })
        assertEquals(CallPhase.IDLE, phase())
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals("📞 تماس صوتی بی\u200cپاسخ", callLog())
    }

    @Test fun outgoing_unansweredTimesOut() {
        CallManager.startCall("ali", false)
        val invite = got(ali, "sig_invite")
        // Each pass advances the main looper 46 seconds of fake time, until the unanswered call
        // ends by itself.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46)); phase() == CallPhase.IDLE }
        assertEquals(invite.getString("callId"), got(ali, "sig_hangup").getString("callId"))
        assertEquals("پاسخی داده نشد", ShadowToast.getTextOfLatestToast())
        assertEquals("📞 تماس صوتی لغو شد / بی\u200cپاسخ", callLog())
    }

    @Test fun outgoing_iceParkedUntilAnswerThenRemoteHangup() {
        CallManager.startCall("ali", false)
        val id = got(ali, "sig_invite").getString("callId")
        // An ICE candidate that arrives before the answer is parked, not applied.
        ali.signal("sig_ice", JSONObject().put("callId", id).put("mid", "0").put("idx", 0).put("cand", "candidate:1 1 udp 1 127.0.0.2 5000 typ host"))
        waitFor { parked().size == 1 }
        ali.signal("sig_accept", JSONObject().put("callId", id).put("sdp", sdp(false)))
        // Accepting the call applies the parked candidates and empties the list.
        waitFor { phase() == CallPhase.ACTIVE && parked().isEmpty() }
        ali.signal("sig_hangup", JSONObject().put("callId", id))
        waitFor { Engine.db.messages("ali").isNotEmpty() }
        // A remote hangup after ACTIVE logs the call with its duration.
        assertTrue(callLog().startsWith("📞 تماس صوتی — 00:0"))
    }
}
