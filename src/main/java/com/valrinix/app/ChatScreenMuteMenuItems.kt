/*
 * Builds the mute dropdown for one conversation: each item first sets the shared menu flag to
 * false, then records the choice through Prefs.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Items of the conversation's mute menu; every choice closes the menu.
internal class ChatScreenMuteMenuItems(
    private val muted: Boolean,
    private val convo: String,
    private val muteMenuState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    /**
     * Each click lambda is remembered with convo as its key, so switching conversations builds new
     * lambdas instead of reusing ones that captured the old id.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Unmute is offered only while muted; the four mute items are always shown, so a muted
        // chat can be muted again for a new length.
        if (muted) DropdownMenuItem(
            text = { Text("Unmute") },
            onClick = remember(convo) {
                {
                    muteMenuState.value = false
                    Prefs.unmute(convo)
                }
            }
        )
        // Mute durations are in milliseconds; null mutes with no end.
        DropdownMenuItem(
            text = { Text("Mute for 1 hour") },
            onClick = remember(convo) {
                {
                    muteMenuState.value = false
                    // 3,600,000 ms is 60 × 60 × 1000, one hour.
                    Prefs.mute(convo, 3600000L)
                }
            }
        )
        DropdownMenuItem(
            text = { Text("Mute for 8 hours") },
            onClick = remember(convo) {
                {
                    muteMenuState.value = false
                    // 28,800,000 ms is 8 × 3,600,000, eight hours.
                    Prefs.mute(convo, 28800000L)
                }
            }
        )
        DropdownMenuItem(
            text = { Text("Mute for 2 days") },
            onClick = remember(convo) {
                {
                    muteMenuState.value = false
                    // 172,800,000 ms is 48 × 3,600,000, two days.
                    Prefs.mute(convo, 172800000L)
                }
            }
        )
        DropdownMenuItem(
            text = { Text("Mute always") },
            onClick = remember(convo) {
                {
                    muteMenuState.value = false
                    Prefs.mute(convo, null)
                }
            }
        )
    }
}
