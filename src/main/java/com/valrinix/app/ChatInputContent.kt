/*
 * Draws a chat composer: one row that shows either live recording status or the attach button,
 * emoji toggle and text field, then a trailing button chosen from the current state, with an emoji
 * pad below it. All state lives in MutableState holders passed in by the caller, so reads here
 * recompose and writes are seen by the owner. The text holder is the source of truth for content,
 * while the field holder keeps cursor and selection only while its text still matches. Typing and
 * emoji insertion both stop the content at 4000 characters.
 */
package com.valrinix.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KFunction0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Base chat input row + optional emoji panel.
class ChatInputContentBase(
    private val field: MutableState<TextFieldValue>,
    private val text: MutableState<String>,
    private val keyboard: SoftwareKeyboardController?,
    private val inputFocus: FocusRequester,
    private val editing: MutableState<Msg?>,
    private val convo: String,
    private val inputTouch: MutableInteractionSource,
    private val onRecStart: State<KFunction0<Boolean>>,
    private val onRecEnd: State<(Int) -> Unit>,
    private val scope: CoroutineScope,
    private val recorder: MutableState<VoiceRecorder?>,
    private val recElapsed: MutableState<Long>,
    private val recLocked: MutableState<Boolean>,
    private val recDrag: MutableState<Float>,
    private val replyTo: MutableState<Msg?>,
    private val attachMenu: MutableState<Boolean>,
    private val pickImage: ManagedActivityResultLauncher<String, Uri?>,
    private val pickFile: ManagedActivityResultLauncher<String, Uri?>,
    private val ctxForToast: Context,
    private val locPerm: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val locating: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val locConfirm: MutableState<Loc?>,
    private val emojiOpen: MutableState<Boolean>,
) {
    /**
     * Being an operator invoke lets an instance be called like a composable function; every read
     * below happens again on each recomposition.
     */
    @Composable
    operator fun invoke() {
        Column {
            Row(Modifier.padding(horizontal = 6.dp, vertical = 6.dp), verticalAlignment = Alignment.Bottom) {
                // Read once so the status row, the trailing button and the mic colour all agree
                // for this composition; a non-null recorder means recording is in progress.
                val rec = recorder.value
                if (rec != null) {
                    // Keyed on rec, so the producer restarts for each new recorder and starts at
                    // full opacity; the produced value becomes the alpha of the red dot.
                    val blink by produceState(1f, rec, producer = ChatScreenBlinkClosure())
                    Row(Modifier.weight(1f).height(56.dp).padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).clip(CircleShape).background(Color(0xFFE53935).copy(alpha = blink)))
                        Spacer(Modifier.width(8.dp))
                        Text(U.dur(recElapsed.value), fontSize = 16.sp)
                        Spacer(Modifier.weight(1f))
                        if (recLocked.value) {
                            // Passes false, while the send button for the same locked recording
                            // passes true.
                            TextButton(onClick = { finishRec(convo, recorder, recLocked, recDrag, replyTo, false) }) { Text("لغو") }
                        } else {
                            // The hint fades as the drag grows in either direction: drag 0 gives
                            // alpha .6, drag 180 gives .6 - .45 = .15, and larger drags stay
                            // clamped at .15.
                            Text("برای لغو به کنار بکشید · برای قفل بالا", fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurface.copy(
                                    alpha = (.6f - abs(recDrag.value) / 400f).coerceAtLeast(.15f)),
                                maxLines = 1)
                        }
                    }
                } else {
                    Box {
                        IconButton(onClick = { attachMenu.value = true }) { Icon(Icons.Default.Add, null) }
                        // The dropdown only mirrors attachMenu; dismissing it resets the flag, and
                        // the plus button above sets it.
                        DropdownMenu(expanded = attachMenu.value, onDismissRequest = { attachMenu.value = false }) {
                            attachMenuContent(pickImage, pickFile, ctxForToast, scope, locPerm, attachMenu, locating, error, locConfirm)
                        }
                    }
                    // When the pad closes, focus is requested before the keyboard is shown so it
                    // attaches to this field. When it opens, the keyboard is hidden first.
                    IconButton(onClick = {
                        if (emojiOpen.value) {
                            emojiOpen.value = false
                            inputFocus.requestFocus(); keyboard?.show()
                        } else {
                            keyboard?.hide(); emojiOpen.value = true
                        }
                    }) {
                        emojiIcon(emojiOpen)
                    }
                    // When text was changed from outside, for example cleared after sending or set
                    // for editing, the field is rebuilt with the cursor at the end. Otherwise the
                    // stored value is kept, so the user's selection survives.
                    OutlinedTextField(
                        value = if (field.value.text == text.value) field.value
                                else TextFieldValue(text.value, TextRange(text.value.length)),
                        onValueChange = {
                            if (it.text.length <= 4000) {
                                // The typing signal fires only on real text changes, not on cursor
                                // moves. It does not fire when the text becomes empty or while a
                                // message is being edited.
                                if (it.text != text.value && it.text.isNotEmpty() && editing.value == null)
                                    Engine.sendTyping(convo)
                                // Both holders are written together so their texts match and the
                                // selection is kept on the next composition. An edit over 4000
                                // characters is dropped whole, and the field stays as it was.
                                field.value = it; text.value = it.text
                            }
                        },
                        modifier = Modifier.weight(1f).focusRequester(inputFocus), maxLines = 5,
                        interactionSource = inputTouch,
                        shape = RoundedCornerShape(22.dp),
                        placeholder = { Text("پیام…") },
                    )
                }
                // The send button appears only for a locked recording. An unlocked recording falls
                // through to the mic box, which turns red.
                if (rec != null && recLocked.value) {
                    IconButton(onClick = { finishRec(convo, recorder, recLocked, recDrag, replyTo, true) }) { Icon(Icons.AutoMirrored.Filled.Send, null) }
                } else if (rec == null && (text.value.isNotBlank() || editing.value != null)) {
                    IconButton(onClick = {
                        val t = text.value.trim(); val e = editing.value
                        if (e != null) {
                            // Edit state is cleared at once. The resend runs in a coroutine with
                            // the captured message, and only if the trimmed text differs from the
                            // old text; otherwise the edit is just closed.
                            editing.value = null; text.value = ""
                            if (t != e.text) scope.launch { resendEdited(e, t, error) }
                        } else {
                            // The reply target is read before it is cleared, so it still goes out
                            // with this message, which is sent trimmed.
                            val rr = replyTo.value; text.value = ""; replyTo.value = null
                            Engine.sendText(convo, t, rr)
                        }
                    }, enabled = text.value.isNotBlank()) { sendIcon(text) }
                } else {
                    // Hold to record; slide aside to cancel, slide up to lock.
                    Box(Modifier.size(48.dp).clip(CircleShape)
                        .background(if (rec != null) Color(0xFFE53935) else Color.Transparent)
                        .pointerInput(convo, block = ChatScreenRecordGesture(onRecStart, recDrag, onRecEnd)),
                        contentAlignment = Alignment.Center) {
                        Text("🎤", fontSize = 22.sp)
                    }
                }
            }
            // Emoji pad — inserts at the cursor; occupies the keyboard slot (keyboard is hidden while it's open).
            if (emojiOpen.value && recorder.value == null) EmojiPanel { e ->
                Emoji.addRecent(e)
                // This is the same reconciliation as the text field value, so an outdated
                // selection is never used against new text.
                val cur = field.value.let { if (it.text == text.value) it else TextFieldValue(text.value, TextRange(text.value.length)) }
                // Start and end are ordered because a backward selection has start > end, and both
                // are clamped to the text. For example, "hello" with selection (4,1) gives a=1 and
                // b=4, so "ell" is replaced: "h" + e + "o".
                val a = min(cur.selection.start, cur.selection.end).coerceIn(0, text.value.length)
                val b = max(cur.selection.start, cur.selection.end).coerceIn(0, text.value.length)
                val t = text.value.substring(0, a) + e + text.value.substring(b)
                // The cursor lands right after the inserted emoji, measured in UTF-16 units, so a
                // two-unit emoji moves it by 2. Emoji.addRecent has already run even when this
                // length check drops the insertion.
                if (t.length <= 4000) { text.value = t; field.value = TextFieldValue(t, TextRange(a + e.length)) }
            }
        }
    }
}
