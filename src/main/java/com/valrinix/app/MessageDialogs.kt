/*
 * Compose dialogs for acting on a chat message: picking forward targets, showing its timestamps
 * and edit history, picking a reaction, listing who reacted and listing delivery receipts. Each
 * dialog reads its data from Engine and reports the user's choice only through callbacks such as
 * onSend, onPick and onRemoveMine. Performing the action and dismissing the dialog are left to the
 * caller. Per-dialog state such as selections, search text, the hide flag and fetched history
 * lives in remember or produceState, so it is lost once the dialog leaves composition.
 */
package com.valrinix.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * count only changes the title wording. Confirm passes a copy of the picked ids plus the hide
 * flag, and it stays disabled until at least one target is picked.
 */
@Composable
fun ForwardDialog(
    count: Int,
    onClose: () -> Unit,
    onSend: (List<String>, Boolean) -> Unit
) {
    // Only groups and users that accept direct messages can receive a forward
    val targets = remember {
        // canDm holds usernames whose dm flag is set. Because remember has no keys, the target
        // list is built once per dialog and ignores later changes to users or summaries while it
        // stays open.
        val canDm = Engine.users.value.filter { it.dm }.map { it.username }.toSet()
        Engine.summaries().map { it.convo }
            .filter { Engine.isGroup(it) || it in canDm }
    }
    // Picked conversation ids are kept in click order. The snapshot list makes rows recompose when
    // an id is toggled.
    val picked = remember { mutableStateListOf<String>() }
    var hide by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // A blank query shows every target. Otherwise a target matches if its title contains the
    // trimmed query, ignoring case, or its id contains the lowercased query. For example, " Ali "
    // becomes "Ali", which matches the title "Ali Reza" or the id "ali_r".
    val q = query.trim()
    val lower = q.lowercase()
    val shown = targets.filter {
        query.isBlank() || Engine.titleOf(it).contains(q, ignoreCase = true) ||
            it.contains(lower)
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onSend(picked.toList(), hide) }, enabled = picked.isNotEmpty()) {
                Text("ارسال")
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("لغو") } },
        title = { Text(if (count == 1) "فوروارد پیام" else "فوروارد $count پیام") },
        text = {
            Column {
                OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("جستجو در گفت‌وگوها") },
                    singleLine = true
                )
                LazyColumn(modifier = Modifier.heightIn(max = 340.dp).padding(top = 6.dp)) {
                    // Keying rows by conversation id keeps each row's identity stable as the
                    // filter adds and removes entries.
                    items(shown, key = { it }) { t ->
                        val sel = picked.contains(t)
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { if (sel) picked.remove(t) else picked.add(t) }
                                .padding(vertical = 6.dp)
                        ) {
                            // With a null callback the checkbox only displays state, and the row's
                            // clickable handles the toggle.
                            Checkbox(checked = sel, onCheckedChange = null)
                            Avatar(Engine.avatarUrl(t, 64), Engine.titleOf(t), size = 36.dp)
                            Spacer(Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(Engine.titleOf(t), fontSize = 15.sp, maxLines = 1)
                                // Ids starting with "#" are labelled as groups. Any other id is
                                // shown as a handle prefixed with @.
                                Text(
                                    if (t.startsWith("#")) "گروه" else "@$t",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f)
                                )
                            }
                        }
                    }
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("پنهان کردن فرستنده", fontSize = 15.sp)
                        Text(
                            "پیام بدون «فوروارد از …» فرستاده می‌شود",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f)
                        )
                    }
                    // This flag is the Boolean that onSend receives next to the picked ids.
                    Switch(checked = hide, onCheckedChange = { hide = it })
                }
            }
        }
    )
}

@Composable
fun MessageInfoDialog(m: Msg, onClose: () -> Unit) {
    // Earlier versions are only fetched for own edited messages; null while loading
    val history by produceState<List<Pair<String, Long>>?>(null, m.id, m.edited) {
        // The producer reruns whenever m.id or m.edited changes. history stays null until it
        // finishes. Messages that are not mine, or whose edited value is not positive, get an
        // empty list without calling Engine.
        value = if (m.mine && m.edited > 0) Engine.editHistory(m) else emptyList()
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("باشه") } },
        title = { Text("اطلاعات پیام") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text("ارسال: ${U.fullDate(m.ts)}", fontSize = 14.sp)
                // A positive edited value is treated as the time of the last edit; zero or less
                // shows no edit line.
                if (m.edited > 0) {
                    Text("آخرین ویرایش: ${U.fullDate(m.edited)}", fontSize = 14.sp)
                }
                if (m.fwFrom != null) {
                    // A forward name is used unless it is null or blank; otherwise the raw fwFrom
                    // value is shown.
                    val orig = m.fwName?.ifBlank { null } ?: m.fwFrom
                    Text("فوروارد از: $orig", fontSize = 14.sp)
                }
                if (m.mine && m.edited > 0) {
                    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                    Text("نسخه‌های قبلی (فقط شما می‌بینید)", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Copying the delegated state into a local val lets the when branches
                    // smart-cast it from nullable.
                    val hist = history
                    when {
                        // The three branches separate loading (null), nothing stored (empty) and
                        // the list of entries.
                        hist == null -> Text("در حال دریافت…", fontSize = 13.sp)
                        hist.isEmpty() -> Text("نسخهٔ قبلی‌ای ذخیره نشده", fontSize = 13.sp)
                        else -> hist.asReversed().forEach { (old, until) ->
                            Column(modifier = Modifier.padding(vertical = 2.dp)) {
                                Text(old, fontSize = 14.sp)
                                Text(
                                    "تا ${U.fullDate(until)}",
                                    fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = .6f)
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * onPick is forwarded unchanged, so closing the dialog after a pick is up to the caller.
 */
@Composable
fun ReactionPickerDialog(onClose: () -> Unit, onPick: (String) -> Unit) {
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            ReactionPicker(onPick = onPick)
        }
    }
}

@Composable
fun ReactorsDialog(m: Msg, onClose: () -> Unit, onRemoveMine: () -> Unit) {
    // One (user, emoji) row per reaction
    val list = Engine.reactionsOf(m).flatMap { (e, us) -> us.map { it to e } }
    // The remove button appears only when m.reactions has an entry for Engine.me. A null slot
    // makes AlertDialog omit the dismiss button entirely.
    val removeButton: (@Composable () -> Unit)? = if (m.reactions.containsKey(Engine.me)) {
        { TextButton(onClick = onRemoveMine) { Text("حذف واکنش من") } }
    } else null
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("بستن") } },
        dismissButton = removeButton,
        title = { Text("واکنش‌ها") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                // Each row is keyed by the username, the first element of the pair.
                items(list, key = { it.first }) { (user, emoji) ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(vertical = 6.dp)
                    ) {
                        Text(emoji, fontSize = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        Text(Engine.titleOf(user), fontSize = 15.sp)
                    }
                }
            }
        }
    )
}

@Composable
fun SeenByDialog(m: Msg, onClose: () -> Unit) {
    // Collecting receipts recomposes the dialog on every receipt update. Using it as a remember
    // key makes readersOf run again then, or when the message id changes.
    val receipts by Engine.receipts.collectAsState()
    // readersOf returns three user lists, destructured as seen, delivered and not yet delivered.
    val (seen, delivered, sent) = remember(receipts, m.id) { Engine.readersOf(m) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("باشه") } },
        title = { Text("وضعیت دریافت") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                // Sections appear in a fixed order: seen, delivered but unseen, not yet delivered.
                // A section with no users is skipped, header included.
                listOf(
                    "✓✓ دیده‌اند" to seen,
                    "✓ رسیده، هنوز ندیده‌اند" to delivered,
                    "هنوز نرسیده" to sent
                ).forEach { (label, users) ->
                    if (users.isNotEmpty()) {
                        // The label doubles as the header's key, and the header shows that
                        // section's user count.
                        item(key = label) {
                            Text(
                                "$label (${users.size})",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                        // Prefixing user keys with the section label keeps them distinct from the
                        // header keys and from keys in other sections.
                        items(users, key = { label + it }) { u ->
                            Text(Engine.titleOf(u), fontSize = 14.sp, modifier = Modifier.padding(vertical = 2.dp))
                        }
                    }
                }
            }
        }
    )
}
