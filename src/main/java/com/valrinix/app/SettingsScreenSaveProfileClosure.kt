/*
 * Sends the current name and bio to Engine.saveProfile and puts its error, or a fixed success text
 * on null, into the message state; busy is cleared only after the save returns.
 */
package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSaveProfileClosure(
    private val name: MutableState<String>,
    private val bio: MutableState<String>,
    private val msg: MutableState<String>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        msg.value = Engine.saveProfile(name.value, bio.value) ?: "\u0630\u062e\u06cc\u0631\u0647 \u0634\u062f"
        busy.value = false
    }
}
