package com.valrinix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the chat's mute button: the bell shows whether the conversation is muted.
internal class ChatScreenMuteIcon(private val muted: Boolean) {
    /**
     * Reads the constructor flag; a change in muted needs a new instance.
     */
    @Composable
    fun invoke() { Text(if (muted) "🔕" else "🔔") }
}
