/*
 * On dispose, sets Engine.currentConvo to null, whatever conversation it held.
 */
package com.valrinix.app

import androidx.compose.runtime.DisposableEffectResult

class ChatScreenClearConvoOnDispose() : DisposableEffectResult {
    override fun dispose() {
        Engine.currentConvo = null
    }

}
