/*
 * Builds the chat top bar's action row from shared states: searching decides which buttons show,
 * muteMenu opens the dropdown, and showKeys is set for the key view. All other effects go through
 * startCall, the mute menu items or the states passed in.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Top bar actions of the chat screen: a close button while searching, otherwise
 * search, call buttons for direct chats, the mute menu and the key view.
 */
internal class ChatScreenTopBarActions(
    private val searching: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val isGroup: Boolean,
    private val startCall: (String, Boolean) -> Unit,
    private val convo: String,
    private val muteMenu: MutableState<Boolean>,
    private val muted: Boolean,
    private val showKeys: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        if (searching.value) {
            // Leaving search also empties the query, so the next search starts blank.
            IconButton(onClick = { searching.value = false; query.value = "" }) { Text("✕") }
        } else {
            IconButton(onClick = { searching.value = true }) { Text("🔍") }
            if (!isGroup) {
                // Both call buttons pass convo; the first passes false and the second passes true.
                IconButton(onClick = { startCall(convo, false) }) { Text("📞") }
                IconButton(onClick = { startCall(convo, true) }) { Text("📹") }
            }
            // The Box anchors the dropdown to the mute button; the menu closes on dismiss or when
            // an item sets muteMenu to false.
            Box {
                IconButton(
                    onClick = { muteMenu.value = true },
                    content = { ChatScreenMuteIcon(muted).invoke() },
                )
                DropdownMenu(
                    expanded = muteMenu.value,
                    onDismissRequest = { muteMenu.value = false },
                    content = { ChatScreenMuteMenuItems(muted, convo, muteMenu).invoke(this) },
                )
            }
            // Only sets showKeys; nothing here sets it back to false.
            IconButton(onClick = { showKeys.value = true }) { Text("🔑") }
        }
    }
}
