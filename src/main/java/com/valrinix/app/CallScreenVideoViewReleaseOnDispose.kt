package com.valrinix.app

import androidx.compose.runtime.DisposableEffectResult
import org.webrtc.SurfaceViewRenderer

class CallScreenVideoViewReleaseOnDispose(private val view: SurfaceViewRenderer) : DisposableEffectResult {
    /**
     * Frees the renderer's resources on dispose; any exception is swallowed.
     */
    override fun dispose() { try { view.release() } catch (_: Exception) {} }
}
