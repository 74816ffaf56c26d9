package com.valrinix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SettingsScreenSaveProfileClosure(
    private val nameDelegate: MutableState<String>,
    private val bioDelegate: MutableState<String>,
    private val msgDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result from saveProfile is treated as success and shows the fixed message. Any
        // other result is shown as returned.
        msgDelegate.value = Engine.saveProfile(nameDelegate.value, bioDelegate.value) ?: "\u0630\u062e\u06cc\u0631\u0647 \u0634\u062f"
        // This is cleared only after the message is set. If saveProfile throws, busy stays true.
        busyDelegate.value = false
    }
}
