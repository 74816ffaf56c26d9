/*
 * Saves the picked image through Engine.saveAvatar and writes its returned error, or a fixed
 * success text when it returns null, into the shared message state, then clears the busy flag.
 */
package com.valrinix.app

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenPickAvatarClosure(
    private val uri: Uri,
    private val msg: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        msg.value = Engine.saveAvatar(uri) ?: "\u0639\u06a9\u0633 \u067e\u0631\u0648\u0641\u0627\u06cc\u0644 \u0628\u0647\u200c\u0631\u0648\u0632 \u0634\u062f"
        busy.value = false
    }
}
