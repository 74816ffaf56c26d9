/*
 * Runs one WebRTC call at a time and exposes it as a `CallState` flow that moves from IDLE through
 * OUTGOING or INCOMING, then CONNECTING and ACTIVE, and back to IDLE. `init` must run first
 * because `app` and `egl` are lateinit and are used by the factory, the camera and the audio
 * calls. Incoming signals enter through `onSignal`, are decrypted and routed to the invite,
 * accept, reject, hangup or ICE handlers. Phase changes and the fields `pc`, `remoteSet`,
 * `pendingIce` and `offerSdp` are shared with the closure classes and are guarded by `lock`.
 * `endCall` is the single teardown path: it resets state, detaches the native resources and
 * releases them in the background.
 */
package com.valrinix.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

// ─── مدیر تماس WebRTC 1:1 ────────────────────────────────────────
// سیگنال‌ها (offer/answer/ICE) رمز شده و با Api.signal به طرف مقابل می‌رسند.

object CallManager {
    /**
     * The single source of truth for the call; any move away from IDLE is checked and made under
     * `lock`, so only one call can be live.
     */
    val state = MutableStateFlow(CallState())
    /**
     * Set by `onTrack` when the peer's video arrives and cleared in `endCall`, so a renderer can
     * observe it directly.
     */
    val remoteTrack = MutableStateFlow<VideoTrack?>(null)
    val localTrack = MutableStateFlow<VideoTrack?>(null)
    /**
     * Shared by the encoder factory, the decoder factory and the capture helper, so it must exist
     * before `ensureFactory` or `startVideo` runs.
     */
    lateinit var egl: EglBase
    private lateinit var app: Context
    private val main = Handler(Looper.getMainLooper())
    /**
     * Internal so the closure classes lock on the same monitor as the methods here.
     */
    internal val lock = Any()

    /**
     * Keeps the application context, not the caller's, because this object outlives any screen.
     */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        egl = EglBase.create()
    }

    // ── منابع حاضر مکالمه ──
    internal var turnInfo: TurnInfo? = null
    /**
     * Assigned only in `createPeer` and cleared in `endCall`, both under `lock`.
     */
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var localVideo: VideoTrack? = null
    /**
     * The invite's SDP, kept from `onInvite` until `accept` hands it on, and nulled on teardown.
     */
    private var offerSdp: String? = null
    /**
     * While this is false, incoming ICE candidates are queued because they cannot be applied
     * before the remote description. It is reset in `createPeer` and `endCall`.
     */
    internal var remoteSet = false
    /**
     * Each candidate is tagged with its callId. `flushIce` takes only the matching ones, and
     * entries for other calls stay until `endCall` clears the list.
     */
    private val pendingIce = ArrayList<Pair<String, IceCandidate>>()
    /**
     * Both runnables are posted to the main handler and are removed by reference, so the field
     * must hold the exact instance that was posted.
     */
    private var timeoutTask: Runnable? = null
    private var disconnectTask: Runnable? = null
    private var ringtone: Ringtone? = null
    private var factory: PeerConnectionFactory? = null

    // ── شروع تماس خروجی ──
    fun startCall(peer: String, video: Boolean) {
        // Generated before the lock is taken. If a call is already running, the id is simply
        // discarded.
        val cid = UUID.randomUUID().toString().take(12)
        synchronized(lock) {
            // A second `startCall` or a concurrent invite can find the phase non-IDLE here and is
            // ignored without any signal being sent.
            if (state.value.phase != CallPhase.IDLE) {
                return
            }
            // `speaker = video` makes video calls start on speakerphone and audio calls on the
            // earpiece.
            state.value = CallState(CallPhase.OUTGOING, peer, video, cid, incoming = false, speaker = video, statusText = "در حال برقراری تماس…")
        }
        // Setup continues off the calling thread once the state already shows OUTGOING.
        Engine.scope.launch(block = CallManagerStartCallClosure(video, peer, cid))
    }

    // ── پذیرش تماس ورودی ──
    fun accept() {
        // The phase check and the transition to CONNECTING happen under one lock, so an endCall
        // on another thread either comes first (and the accept is ignored) or resets CONNECTING.
        val (s, offer) = synchronized(lock) {
            val s = state.value
            if (s.phase != CallPhase.INCOMING) return
            // If no offer was stored, the method returns with the phase still INCOMING.
            val offer = offerSdp ?: return
            state.value = s.copy(phase = CallPhase.CONNECTING, statusText = "در حال اتصال…")
            s to offer
        }
        // Ringing and the unanswered timeout are stopped outside the lock, after the phase has
        // left INCOMING.
        stopRing(); cancelTimeout()
        Engine.cancelCallNotification()
        Engine.scope.launch(block = CallManagerAcceptClosure(s, offer))
    }

    /**
     * Both entry points send a signal; `endCall` picks its kind from the phase at the moment of
     * the call.
     */
    fun decline() = endCall("", true)   // ارسال sig_reject توسط endCall(incoming)
    fun hangup()  = endCall("", true)

    // ── کنترل‌های درون‌تماس ──
    fun toggleMute() {
        // `m` is the new muted flag and the track is enabled with its inverse. For example,
        // muted=false gives m=true, then setEnabled(false).
        val s = state.value; val m = !s.muted
        audioTrack?.setEnabled(!m)
        state.value = s.copy(muted = m)
    }
    fun toggleCamera() {
        // The same inversion applies to the camera: camOff=true disables the local video track,
        // and the capturer keeps running.
        val s = state.value; val off = !s.camOff
        localVideo?.setEnabled(!off)
        state.value = s.copy(camOff = off)
    }
    fun toggleSpeaker() {
        val s = state.value; val on = !s.speaker
        val am = app.getSystemService(AudioManager::class.java)
        // This changes the system audio route directly; `endCall` resets it to off.
        am.setSpeakerphoneOn(on)
        state.value = s.copy(speaker = on)
    }
    fun switchCamera() {
        // With an audio-only call `capturer` is null and nothing switches. The `front` flag is
        // flipped from the previous state in either case.
        capturer?.switchCamera(null)
        state.value = state.value.copy(front = !state.value.front)
    }

    // ── دریافت سیگنال‌ها ──
    fun onSignal(from: String, kind: String, enc: String) {
        // A signal that fails to decrypt or is not valid JSON is dropped silently.
        val plain = Engine.decryptSignal(from, enc) ?: return
        val j = try { JSONObject(plain) } catch (e: Exception) { return }
        // `optString` yields "" when callId is absent. `onInvite` rejects that, and `matches`
        // fails unless the current callId is also "".
        val callId = j.optString("callId")
        when (kind) {
            "sig_invite" -> onInvite(from, callId, j.optBoolean("video"), j.optString("sdp"))
            "sig_accept" -> onAccepted(from, callId, j.optString("sdp"))
            "sig_reject" -> if (matches(from, callId)) endCall(if (j.optString("reason") == "busy") "طرف مقابل در تماس دیگری است" else "تماس رد شد", false)
            "sig_hangup" -> if (matches(from, callId)) endCall("تماس پایان یافت", false)
            "sig_ice"    -> onRemoteIce(callId, IceCandidate(j.optString("mid"), j.optInt("idx"), j.optString("cand")))
        }
    }
    /**
     * True only when a call exists with the same peer and the same callId. This stops stale or
     * foreign signals from ending the current call.
     */
    private fun matches(from: String, callId: String): Boolean {
        val s = state.value
        return s.phase != CallPhase.IDLE && s.peer == from && s.callId == callId
    }

    private fun onInvite(from: String, callId: String, video: Boolean, sdp: String) {
        // An invite without an id or an offer is ignored, with no reply.
        if (callId.isEmpty() || sdp.isEmpty()) return
        var busy = true
        // The phase check and the move to INCOMING happen together, so two simultaneous invites
        // cannot both ring.
        synchronized(lock) {
            if (state.value.phase == CallPhase.IDLE) {
                offerSdp = sdp
                state.value = CallState(CallPhase.INCOMING, from, video, callId, incoming = true, speaker = video, statusText = "تماس ورودی")
                busy = false
            }
        }
        if (busy) {
            // If the line is busy, the invite is passed to a closure with only `from` and
            // `callId`, and the current call is left untouched.
            Engine.scope.launch(block = CallManagerOnInviteClosure(from, callId))
            return
        }
        startRing()
        Engine.postCallNotification(from, video)
        // The call ends by itself after 45 000 ms if it is still INCOMING. `armTimeout` checks the
        // phase before acting.
        armTimeout(45_000, "تماس بی\u200cپاسخ ماند")
    }

    private fun onAccepted(from: String, callId: String, sdp: String) {
        val p = synchronized(lock) {
            // An accept only counts for the matching call while it is still OUTGOING; duplicate
            // accepts arrive after CONNECTING and are ignored.
            if (!matches(from, callId) || state.value.phase != CallPhase.OUTGOING) return
            // The move to CONNECTING happens only if a peer connection exists. Otherwise the elvis
            // returns and the phase stays OUTGOING.
            pc?.also { state.value = state.value.copy(phase = CallPhase.CONNECTING, statusText = "در حال اتصال…") }
        } ?: return
        cancelTimeout()
        Engine.scope.launch(block = CallManagerOnAcceptedClosure(p, sdp, callId))
    }

    private fun onRemoteIce(callId: String, c: IceCandidate) {
        // Both values are read in one locked snapshot. A candidate is applied now only when a peer
        // exists, the remote SDP is set and the callId is current.
        val (p, ready) = synchronized(lock) { pc to (remoteSet && state.value.callId == callId) }
        if (p != null && ready) p.addIceCandidate(c)
        else synchronized(lock) { pendingIce.add(callId to c) }
    }
    /**
     * The queued candidates are copied out and removed under the lock, then added outside it, so
     * `addIceCandidate` never runs while `lock` is held.
     */
    internal fun flushIce(callId: String) {
        val p = pc ?: return
        val list = synchronized(lock) {
            val l = pendingIce.filter { it.first == callId }.map { it.second }
            pendingIce.removeAll { it.first == callId }
            l
        }
        for (c in list) p.addIceCandidate(c)
    }

    // ── شبکه/مدیا ──
    @Synchronized internal fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
        )
        // Hardware echo cancellation and noise suppression are requested from the audio device
        // module.
        val adm = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        val f = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    internal fun fetchTurn(): TurnInfo? {
        // Cached TURN data is reused only if more than 600 000 ms (10 minutes) remain. For
        // example, 9 minutes left means `Api.turn()` is called again.
        turnInfo?.let { if (it.expiresAt > System.currentTimeMillis() + 600_000) return it }
        return Api.turn()
    }

    internal fun hasCamera(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    internal fun createPeer(f: PeerConnectionFactory, video: Boolean): PeerConnection {
        // Precondition: `turnInfo` must be set before this runs, or the `!!` throws.
        val t = turnInfo!!
        val servers = listOf(
            PeerConnection.IceServer.builder(t.urls)
                .setUsername(t.user).setPassword(t.cred).createIceServer()
        )
        // Unified Plan with one bundled transport and RTCP mux. Candidates keep being gathered
        // after the initial set, so they can arrive at any time through `onIceCandidate`.
        val cfg = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        }
        val p = f.createPeerConnection(cfg, observer)
            ?: throw IllegalStateException("PeerConnection ساخته نشد")
        // صوت
        val asrc = f.createAudioSource(MediaConstraints())
        // Audio is always added, and both tracks share stream id "s0" so the far side sees one
        // stream.
        val at = f.createAudioTrack("a0", asrc)
        p.addTrack(at, listOf("s0"))
        audioSource = asrc; audioTrack = at
        // تصویر
        if (video && hasCamera()) startVideo(f, p)
        // `pc` becomes visible to other threads only after its tracks are attached. `remoteSet` is
        // reset for the new negotiation.
        synchronized(lock) { pc = p; remoteSet = false }
        return p
    }

    private fun startVideo(f: PeerConnectionFactory, p: PeerConnection) {
        val e = Camera2Enumerator(app)
        val names = e.deviceNames
        // Prefers a front camera, then any camera. With no camera at all, the call stays
        // audio-only.
        val dev = names.firstOrNull { e.isFrontFacing(it) } ?: names.firstOrNull() ?: return
        val cap = e.createCapturer(dev, null) ?: return
        val hp = SurfaceTextureHelper.create("capture", egl.eglBaseContext)
        val vs = f.createVideoSource(false)
        cap.initialize(hp, app, vs.capturerObserver)
        // Capture runs at 640×480 and 24 fps, and frames flow into `vs` through the capturer
        // observer wired up just above.
        cap.startCapture(640, 480, 24)
        val vt = f.createVideoTrack("v0", vs)
        p.addTrack(vt, listOf("s0"))
        helper = hp; videoSource = vs; capturer = cap; localVideo = vt
        localTrack.value = vt
    }

    // ── گذاره‌های coroutine روی SdpObserver کال‌بکی ──
    internal suspend fun createOffer(p: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { c ->
            p.createOffer(CallManagerCreateOfferClosure(c), MediaConstraints())
        }
    /**
     * Each helper turns WebRTC's callback API into a suspend call. The continuation `c` is handed
     * to a closure class that acts as the observer.
     */
    internal suspend fun createAnswer(p: PeerConnection): SessionDescription =
        suspendCancellableCoroutine { c ->
            p.createAnswer(CallManagerCreateAnswerClosure(c), MediaConstraints())
        }
    internal suspend fun setLocal(p: PeerConnection, d: SessionDescription) =
        suspendCancellableCoroutine<Unit> { c ->
            p.setLocalDescription(CallManagerSetLocalClosure(c), d)
        }
    internal suspend fun setRemote(p: PeerConnection, d: SessionDescription) =
        suspendCancellableCoroutine<Unit> { c ->
            p.setRemoteDescription(CallManagerSetRemoteClosure(c), d)
        }

    /**
     * The JSON is serialised, encrypted for the peer and posted through `Api.signal`. The Boolean
     * result comes from `Api.signal`.
     */
    internal fun sendSignal(peer: String, kind: String, body: JSONObject): Boolean =
        Api.signal(peer, kind, Engine.encryptFor(peer, body.toString().toByteArray()))

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // This runs on a WebRTC thread. Candidates that arrive after `endCall` has cleared the
            // callId are dropped.
            val callId = state.value.callId
            val peer = state.value.peer
            if (callId.isEmpty()) return
            Engine.scope.launch(block = CallManagerObserverOnIceCandidateClosure(peer, callId, c))
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
            when (s) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    // Reaching CONNECTED cancels both the unanswered timeout and any pending
                    // disconnect teardown.
                    cancelTimeout(); disconnectTask?.let { main.removeCallbacks(it) }
                    synchronized(lock) {
                        val cur = state.value
                        if (cur.phase != CallPhase.IDLE) {
                            state.value = cur.copy(phase = CallPhase.ACTIVE,
                                startedAt = if (cur.startedAt == 0L) System.currentTimeMillis() else cur.startedAt,
                                statusText = "")
                        }
                    }
                }
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    // A DISCONNECTED state gets a 10 s grace period. If CONNECTED returns before
                    // then, the runnable is removed and the call survives.
                    val r = Runnable { endCall("اتصال قطع شد", true) }
                    disconnectTask = r; main.postDelayed(r, 10_000L)
                }
                PeerConnection.PeerConnectionState.FAILED -> endCall("اتصال برقرار نشد", true)
                else -> {}
            }
        }
        override fun onTrack(transceiver: RtpTransceiver) {
            // Only remote video is stored, for rendering; remote audio plays through the audio
            // device module without a handle.
            val t = transceiver.receiver.track()
            if (t is VideoTrack) remoteTrack.value = t
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    // ── پایان تماس و آزادسازی منابع ──
    fun endCall(note: String, sendHangup: Boolean) {
        // The state is reset and the resource fields are detached in one locked step. A second
        // `endCall` then sees IDLE and returns, so teardown runs once.
        val (cur, res) = synchronized(lock) {
            val c = state.value
            if (c.phase == CallPhase.IDLE) return
            state.value = CallState()
            pendingIce.clear(); remoteSet = false; offerSdp = null
            val r = Res(pc, audioTrack, audioSource, localVideo, videoSource, capturer, helper)
            pc = null; audioTrack = null; audioSource = null
            localVideo = null; videoSource = null; capturer = null; helper = null
            c to r
        }
        cancelTimeout(); disconnectTask?.let { main.removeCallbacks(it) }
        stopRing(); Engine.cancelCallNotification()
        localTrack.value = null; remoteTrack.value = null
        if (sendHangup) {
            // A call that was still INCOMING is answered with sig_reject. Every other phase sends
            // sig_hangup.
            val kind = if (cur.phase == CallPhase.INCOMING) "sig_reject" else "sig_hangup"
            Engine.scope.launch(block = CallManagerEndCallSignalClosure(cur, kind))
        }
        // لاگ تماس
        val kind = if (cur.video) "تصویری" else "صوتی"
        // For example, `startedAt` 125 s ago gives sec=125 and "02:05". A call that never
        // connected is logged as missed if it was incoming, or as cancelled or unanswered if
        // outgoing.
        val line = when {
            cur.startedAt > 0 -> {
                val sec = ((System.currentTimeMillis() - cur.startedAt) / 1000).toInt()
                "📞 تماس $kind — %02d:%02d".format(sec / 60, sec % 60)
            }
            cur.incoming -> "📞 تماس $kind بی\u200cپاسخ"
            else -> "📞 تماس $kind لغو شد / بی\u200cپاسخ"
        }
        // The last argument marks the entry as outgoing when the call was not incoming.
        Engine.addCallLog(cur.peer, line, !cur.incoming)
        try {
            val am = app.getSystemService(AudioManager::class.java)
            // Audio mode and speaker are restored to normal even when they were never changed.
            // Failures are ignored so teardown carries on.
            am.mode = AudioManager.MODE_NORMAL; am.isSpeakerphoneOn = false
        } catch (_: Exception) {}
        try { app.stopService(Intent(app, CallService::class.java)) } catch (_: Exception) {}
        // The toast is posted to the main thread because `endCall` may run on a WebRTC or
        // coroutine thread.
        if (note.isNotEmpty()) main.post { Toast.makeText(app, note, Toast.LENGTH_SHORT).show() }
        // آزادسازی native در background
        Engine.scope.launch(Dispatchers.Default, block = CallManagerEndCallReleaseClosure(res))
    }

    /**
     * A snapshot of the native objects taken under the lock, so they can be released after the
     * fields are already null.
     */
    internal class Res(val pc: PeerConnection?, val at: AudioTrack?, val asrc: AudioSource?,
        val lv: VideoTrack?, val vs: VideoSource?, val cap: CameraVideoCapturer?,
        val hp: SurfaceTextureHelper?)

    /**
     * Communication mode routes audio for voice; `endCall` switches back to MODE_NORMAL.
     */
    internal fun setupAudioMode(speaker: Boolean) {
        val am = app.getSystemService(AudioManager::class.java)
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = speaker
    }
    internal fun startCallService(video: Boolean) {
        ContextCompat.startForegroundService(
            app, Intent(app, CallService::class.java).putExtra("video", video)
        )
    }
    /**
     * Any earlier timeout is replaced. When it fires, it ends the call only if the phase is still
     * OUTGOING or INCOMING, so a call that has connected is not affected.
     */
    internal fun armTimeout(ms: Long, note: String) {
        cancelTimeout()
        val r = Runnable {
            val ph = state.value.phase
            if (ph == CallPhase.OUTGOING || ph == CallPhase.INCOMING) endCall(note, true)
        }
        timeoutTask = r; main.postDelayed(r, ms)
    }
    private fun cancelTimeout() { timeoutTask?.let { main.removeCallbacks(it) }; timeoutTask = null }

    /**
     * Looping is enabled only on API 28 and above, where `setLooping` exists. If anything fails,
     * the call proceeds silently with `ringtone` left null.
     */
    private fun startRing() {
        try {
            val r = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(true)
            r.play(); ringtone = r
        } catch (_: Exception) {}
    }
    /**
     * Stopping is tolerant of errors, and the field is always cleared so a later `startRing`
     * starts fresh.
     */
    private fun stopRing() {
        try { ringtone?.stop() } catch (_: Exception) {}
        ringtone = null
    }
}
