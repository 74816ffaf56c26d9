/*
 * Renders one row of a chat list by index. A Msg row becomes a Bubble whose callbacks write the
 * screen's shared state holders, call Engine, or launch coroutines in the given scope. Any other
 * row becomes a small centered pill showing its toString. Each call reads the progress, failure,
 * receipt and selection state afresh, so changes to them recompose the row.
 */
package com.valrinix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the row list and every state holder one row needs, so the lazy list can call this object
 * for each item. The progress and failures maps are keyed by message id.
 */
internal class ChatRowContent(
    private val rowsList: List<Any>,
    private val pinnedId: Long?,
    private val selected: SnapshotStateList<Long>,
    private val isGroup: Boolean,
    private val scope: CoroutineScope,
    private val convo: String,
    private val editing: MutableState<Msg?>,
    private val text: MutableState<String>,
    private val field: MutableState<TextFieldValue>,
    private val progress: State<Map<Long, Float>>,
    private val failures: State<Map<Long, String>>,
    private val receipts: State<Map<String, Map<String, Pair<Long, Long>>>>,
    private val hideSeen: State<Boolean>,
    private val viewer: MutableState<String?>,
    private val replyTo: MutableState<Msg?>,
    private val error: MutableState<String?>,
    private val forwarding: MutableState<List<Msg>?>,
    private val info: MutableState<Msg?>,
    private val deleteAll: MutableState<Msg?>,
    private val reactFor: MutableState<Msg?>,
    private val reactorsOf: MutableState<Msg?>,
    private val seenBy: MutableState<Msg?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within rowsList; the lazy list is expected to pass only indices of
        // its own items.
        val r = rowsList[index]
        if (r is Msg) {
            val m = r
            // Both lookups give null when the message has no upload progress or failure entry.
            val p = progress.value[m.id]
            val f = failures.value[m.id]
            // A null pinnedId never equals a message id, so no row is marked pinned.
            val pinnedHere = pinnedId == m.id
            val tick = Engine.tickOf(m, receipts.value)
            // The value is not used here, but reading it during composition makes a change to
            // hideSeen recompose this row and recompute the tick.
            hideSeen.value
            // Select mode is on as soon as any id is selected, so every row shows selection
            // controls.
            val inSelectMode = selected.isNotEmpty()
            val isSel = m.id in selected
            // Deselecting is always allowed, but only a message with a positive id and status 0
            // can be selected; an id of -3, for example, is ignored. Editing clears any reply and
            // puts the cursor at the end, so "hi" gets TextRange(2).
            Bubble(
                m = m, isGroup = isGroup, progress = p, failure = f,
                isPinned = pinnedHere,
                onClickMedia = { aid -> viewer.value = aid },
                onReply = { replyTo.value = m },
                onPinToggle = {
                    // Unpins when this row holds the pin, else pins it; the error text lands in
                    // the shared error state.
                    scope.launch(block = ChatScreenTogglePinClosure(convo, pinnedId, m, error))
                },
                onRetry = { Engine.retry(m) },
                onDeleteLocal = { Engine.deleteLocal(m) },
                selectMode = inSelectMode,
                selected = isSel,
                onToggleSelect = {
                    if (m.id in selected) selected.remove(m.id)
                    else if (m.id > 0 && m.status == 0) selected.add(m.id)
                },
                onEdit = {
                    editing.value = m
                    replyTo.value = null
                    text.value = m.text
                    field.value = TextFieldValue(m.text, TextRange(m.text.length))
                },
                onForward = { forwarding.value = listOf(m) },
                onInfo = { info.value = m },
                onDeleteAll = { deleteAll.value = m },
                status = tick,
                onReact = { emoji -> react(scope, error, m, emoji) },
                onReactForAll = { reactFor.value = m },
                onReactorsInfo = { reactorsOf.value = m },
                onSeenBy = { seenBy.value = m }
            )
        } else {
            // Any row that is not a Msg, such as a caption between messages, is drawn as plain
            // text.
            Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                Text(
                    r.toString(),
                    color = Color.White,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.35f))
                        .padding(horizontal = 10.dp, vertical = 3.dp)
                )
            }
        }
    }
}
