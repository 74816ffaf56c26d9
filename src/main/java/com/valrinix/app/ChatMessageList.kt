/*
 * Renders the conversation rows in a full-size lazy column whose rows are either Msg values or
 * other items such as day headers. Msg rows are keyed by their Long id and other rows by a String
 * built from "d" and the item, so the two kinds never share a key, but two non-Msg rows with the
 * same text would clash, and Compose requires unique keys. The list holds no state of its own:
 * each index passes every state holder straight to ChatRowContent.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope

// بدنهٔ LazyColumn پیام‌ها.
@Composable
internal fun ChatMessageList(
    listState: LazyListState,
    rowsList: List<Any>,
    progress: State<Map<Long, Float>>,
    failures: State<Map<Long, String>>,
    pinnedId: Long?,
    receipts: State<Map<String, Map<String, Pair<Long, Long>>>>,
    hideSeen: State<Boolean>,
    selected: SnapshotStateList<Long>,
    isGroup: Boolean,
    scope: CoroutineScope,
    convo: String,
    editing: MutableState<Msg?>,
    text: MutableState<String>,
    field: MutableState<TextFieldValue>,
    viewer: MutableState<String?>,
    replyTo: MutableState<Msg?>,
    error: MutableState<String?>,
    forwarding: MutableState<List<Msg>?>,
    info: MutableState<Msg?>,
    deleteAll: MutableState<Msg?>,
    reactFor: MutableState<Msg?>,
    reactorsOf: MutableState<Msg?>,
    seenBy: MutableState<Msg?>,
) {
    // The scroll state comes from the caller so scrolling can be driven from outside, as
    // scrollToNewest does by animating to index 0. For that to reach the latest message, rowsList
    // must be ordered newest first.
    LazyColumn(Modifier.fillMaxSize(), state = listState,
        // چیدمان معکوس ⇒ ردیف ۰ پایینِ فهرست است؛ ته مکالمه = عنصر ۰.
        reverseLayout = true) {
        // کلید ردیف: شناسهٔ پیام، یا برای ردیف‌های دیگر (مثل سرِ روز) متنِ آن با پیشوند «d».
        items(rowsList.size, key = { i -> val x = rowsList[i]; if (x is Msg) x.id else "d$x" }) { index ->
            ChatRowContent(rowsList = rowsList, progress = progress, failures = failures, pinnedId = pinnedId, receipts = receipts, hideSeen = hideSeen, selected = selected, isGroup = isGroup, scope = scope, convo = convo, editing = editing, text = text, field = field, viewer = viewer, error = error, replyTo = replyTo, forwarding = forwarding, info = info, deleteAll = deleteAll, reactFor = reactFor, reactorsOf = reactorsOf, seenBy = seenBy).invoke(this, index)
        }
    }
}
