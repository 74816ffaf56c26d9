/*
 * Draws the bar that shows the conversation's pinned message, with a button to unpin it. The
 * message text comes from U.preview, and the close button launches ChatScreenUnpinClosure on the
 * given scope, which receives the shared error state.
 */
package com.valrinix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChatScreenPinnedBar(
    private val scope: CoroutineScope,
    private val convo: String,
    private val pinnedMsg: Msg?,
    private val errorState: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
        ) {
            // A 3 × 34 dp strip in the primary color marks the bar.
            Box(Modifier.width(3.dp).height(34.dp).background(MaterialTheme.colorScheme.primary))
            // The weight lets the text column take all the width the strip and the button leave,
            // which keeps the button at the row's end.
            Column(Modifier.weight(1f).padding(start = 8.dp), horizontalAlignment = Alignment.Start) {
                Text("📌 پیام پین‌شده", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // While pinnedMsg is null an ellipsis shows instead; long previews are cut to one
                // line.
                Text(pinnedMsg?.let { U.preview(it) } ?: "…", fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Remembered with scope and convo as keys, so the click lambda is rebuilt when either
            // one changes.
            IconButton(onClick = remember<() -> Unit>(scope, convo) {
                {
                    // The launch returns at once; the unpin runs in the launched coroutine.
                    scope.launch(block = ChatScreenUnpinClosure(convo, errorState))
                }
            }) { Icon(Icons.Outlined.Close, "برداشتن", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
