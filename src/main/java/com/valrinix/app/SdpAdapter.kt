package com.valrinix.app

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver with empty callbacks; each closure overrides the ones it waits for. */
open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(d: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) {}
}
