/*
 * Composable screen that lists conversation summaries, each row showing avatar, title, pin and
 * mute marks, last-message time, a draft or preview, and an unread badge. Summaries are reloaded
 * on the IO dispatcher whenever the engine tick, the chat or notification pref ticks, the users or
 * the groups change. Tapping a row passes its conversation id to onOpen and long-pressing toggles
 * its pin. The top bar and the floating button open the add-contact, requests and new-chat
 * dialogs, each shown while its local boolean is set.
 */
package com.valrinix.app

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The conversation list: last message, unread count, draft, pinned and muted marks. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ConversationList(onSettings: () -> Unit, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val tick by Engine.tick.collectAsState()
    val chatTick by Prefs.chatTick.collectAsState()
    val notifTick by Prefs.notifTick.collectAsState()
    val users by Engine.users.collectAsState()
    val groups by Engine.groups.collectAsState()
    val connected by Engine.connected.collectAsState()
    // Any change in these keys restarts the block, so a new message, a pref edit or a roster
    // update reloads the whole list; until the first load finishes the list is empty.
    val list by produceState(emptyList<ConvoSummary>(), tick, chatTick, notifTick, users, groups) {
        value = withContext(Dispatchers.IO) { Engine.summaries() }
    }
    var newChat by remember { mutableStateOf(false) }
    var addContact by remember { mutableStateOf(false) }
    var requests by remember { mutableStateOf(false) }
    // Recomputed only when chatTick changes, so the pin marks refresh on that tick and not on the
    // others.
    val pinned = remember(chatTick) { Prefs.pinnedChats() }
    Scaffold(
        topBar = {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The title shows a connecting text while Engine.connected is false.
                Text(if (connected) "گفتگوها" else "در حال اتصال…", Modifier.weight(1f).padding(horizontal = 8.dp), fontSize = 20.sp)
                val incoming by Engine.incomingRequests.collectAsState()
                TextButton({ addContact = true }) { Text("➕👤") }
                // The count appears only when requests are pending, e.g. three incoming requests
                // show as the icon followed by 3.
                TextButton({ requests = true }) { Text(if (incoming.isEmpty()) "📨" else "📨 ${incoming.size}") }
                TextButton(onSettings) { Text("⚙") }
            }
        },
        floatingActionButton = { FloatingActionButton({ newChat = true }) { Icon(Icons.Default.Add, "گفتگوی تازه") } },
    ) { pad ->
        if (list.isEmpty()) Text("هنوز گفتگویی نیست", Modifier.padding(pad).padding(24.dp))
        LazyColumn(Modifier.fillMaxSize().padding(pad)) {
            // Rows are keyed by conversation id so Compose keeps each row's state when summaries
            // reorder.
            items(list, key = { it.convo }) { s ->
                val c = s.convo
                users.size                      // names and avatars come from the users: read them here so the row follows
                // A long press toggles the pin; togglePinned returning false means the MAX_PINNED
                // limit was reached, and a toast reports that limit.
                Row(Modifier.fillMaxWidth().combinedClickable(onClick = { onOpen(c) }, onLongClick = {
                    if (!Prefs.togglePinned(c)) Toast.makeText(ctx, "حداکثر ${Prefs.MAX_PINNED} گفتگو سنجاق می‌شود", Toast.LENGTH_SHORT).show()
                }).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(Engine.avatarUrl(c, 96), Engine.titleOf(c), 48.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(Engine.titleOf(c), Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            if (c in pinned) Text("📌", fontSize = 12.sp)
                            if (Prefs.isMuted(c)) Text("🔕", fontSize = 12.sp)
                            // The time is shown only when the conversation has a last message.
                            s.last?.let { Text(U.time(it.ts), fontSize = 12.sp) }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val draft = Prefs.draft(c)
                            val last = s.last
                            Text(
                                when {
                                    draft.isNotEmpty() -> "پیش‌نویس: $draft"
                                    last == null -> ""
                                    Engine.isGroup(c) && !last.mine -> Engine.nameOf(last.sender) + ": " + U.preview(last)
                                    else -> U.preview(last)
                                },
                                Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 14.sp,
                                color = if (draft.isNotEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = .6f))
                            // The badge is drawn only when the unread count is above zero.
                            if (s.unread > 0) Badge { Text(s.unread.toString()) }
                        }
                    }
                }
            }
        }
    }
    // The new-chat picker lists users marked dm, minus the signed-in account; picking one closes
    // the dialog before opening that username as the conversation.
    if (newChat) AlertDialog(
        onDismissRequest = { newChat = false },
        confirmButton = { TextButton({ newChat = false }) { Text("بستن") } },
        title = { Text("گفتگوی تازه") },
        text = {
            val people = users.filter { it.dm && it.username != Engine.me }
            if (people.isEmpty()) Text("هنوز مخاطبی ندارید")
            LazyColumn { items(people, key = { it.username }) { u ->
                Row(Modifier.fillMaxWidth().clickable { newChat = false; onOpen(u.username) }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Avatar(Engine.avatarUrl(u.username, 64), Engine.nameOf(u.username), 36.dp)
                    Spacer(Modifier.width(8.dp))
                    Column { Text(Engine.nameOf(u.username)); Text("@${u.username}", fontSize = 12.sp) }
                }
            } }
        })
    // Each dialog's callback clears its own flag, which removes the dialog on the next
    // composition.
    if (addContact) AddContactDialog { addContact = false }
    if (requests) RequestsDialog { requests = false }
}
