package com.valrinix.app

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

class CallScreenVideoViewRemoveSinkOnDispose(
    private val track: VideoTrack?, private val view: SurfaceViewRenderer
) : DisposableEffectResult {
    /**
     * Detaches the renderer from the track on dispose; a null track or a throwing call is ignored.
     */
    override fun dispose() { try { track?.removeSink(view) } catch (_: Exception) {} }
}
