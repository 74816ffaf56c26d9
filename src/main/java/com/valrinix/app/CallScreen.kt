package com.valrinix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/** The call in progress: peer, phase, status or timer, the videos and the controls. */
@Composable
fun CallScreen() {
    val s by CallManager.state.collectAsState()
    val remote by CallManager.remoteTrack.collectAsState()
    val local by CallManager.localTrack.collectAsState()
    Box(Modifier.fillMaxSize().background(Color(0xFF101418))) {
        if (s.video) VideoView(remote, false, Modifier.fillMaxSize())
        if (local != null && !s.camOff) VideoView(local, s.front, Modifier.align(Alignment.TopStart).padding(12.dp).size(110.dp, 150.dp))
        Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(48.dp))
            if (!s.video) Avatar(Engine.avatarUrl(s.peer, 200), Engine.titleOf(s.peer), 96.dp)
            Text(Engine.titleOf(s.peer), fontSize = 24.sp, color = Color.White)
            Text((if (s.video) "تماس تصویری · " else "تماس صوتی · ") + when (s.phase) {
                CallPhase.OUTGOING -> "زنگ می‌خورد"
                CallPhase.INCOMING -> "تماس می‌گیرد"
                CallPhase.CONNECTING -> "برقراری ارتباط"
                else -> "در تماس"
            }, fontSize = 14.sp, color = Color.White.copy(alpha = .7f))
            if (s.phase == CallPhase.ACTIVE) {
                // ticks only while ACTIVE
                val now by produceState(System.currentTimeMillis(), s.startedAt) { while (true) { value = System.currentTimeMillis(); delay(1000) } }
                val sec = maxOf(0L, (now - s.startedAt) / 1000)
                Text("%02d:%02d".format(sec / 60, sec % 60), fontSize = 16.sp, color = Color.White)
            } else if (s.statusText.isNotEmpty()) Text(s.statusText, fontSize = 14.sp, color = Color.White)
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (s.phase == CallPhase.INCOMING) {
                    CallButton("📞", "پاسخ", color = Color(0xFF2E7D32)) { CallManager.accept() }
                    CallButton("✖", "رد", color = Color(0xFFC62828)) { CallManager.decline() }
                } else {
                    CallButton("🔇", "بی‌صدا", s.muted) { CallManager.toggleMute() }
                    CallButton("🔊", "بلندگو", s.speaker) { CallManager.toggleSpeaker() }
                    if (s.video) {
                        CallButton("📷", "دوربین خاموش", s.camOff) { CallManager.toggleCamera() }
                        CallButton("🔄", "چرخش دوربین") { CallManager.switchCamera() }
                    }
                }
            }
            if (s.phase != CallPhase.INCOMING) {
                Spacer(Modifier.height(16.dp))
                CallButton("📵", "قطع تماس", color = Color(0xFFC62828)) { CallManager.hangup() }
            }
        }
    }
}

/** A round control with its name under it; [on] shows it lit. */
@Composable
private fun CallButton(icon: String, label: String, on: Boolean = false, color: Color = Color.White.copy(alpha = .15f), onClick: () -> Unit) {
    Column(Modifier.width(76.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(if (on) Color.White else color), contentAlignment = Alignment.Center) {
            Text(icon, fontSize = 22.sp)
        }
        Text(label, fontSize = 12.sp, color = Color.White, textAlign = TextAlign.Center)
    }
}

/** Renders [track] into a SurfaceViewRenderer; detaches it from the track and releases it when it leaves. */
@Composable
fun VideoView(track: VideoTrack?, mirror: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current
    val view = remember { SurfaceViewRenderer(ctx).apply { init(CallManager.egl.eglBaseContext, null) } }
    DisposableEffect(view) { CallScreenVideoViewReleaseOnDispose(view) }
    DisposableEffect(track) {
        track?.addSink(view)
        CallScreenVideoViewRemoveSinkOnDispose(track, view)
    }
    AndroidView({ view }, modifier) { it.setMirror(mirror) }
}
