/*
 * On dispose, stores the draft for this conversation through Prefs.setDraft; a null draft leaves
 * the stored one unchanged.
 */
package com.valrinix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class ChatScreenSaveDraftOnDispose(private val draftNow: State<String?>, private val convo: String) :
    DisposableEffectResult {
    override fun dispose() {
        val d = draftNow.value
        if (d != null) {
            Prefs.setDraft(convo, d)
        }
    }

}
