/*
 * Draws the selection-mode bar: a close button that empties the selected id list, a count of
 * selected ids, and a send button that fills forwarding with the matching messages. Because
 * selected is a SnapshotStateList, the count recomposes whenever ids are added or removed.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// نوار کنترل حالت انتخاب.
@Composable
internal fun SelectionBar(
    selected: SnapshotStateList<Long>,
    allMsgs: List<Msg>,
    forwarding: MutableState<List<Msg>?>,
) {
    // The lambda is remembered per selected instance, so the button keeps the same onClick across
    // recompositions. Clearing does not touch forwarding.
    val clearSelection = remember(selected) { { selected.clear() } }
    // پیام‌های انتخاب‌شده را برای بازارسال آماده می‌کند.
    val forwardSelected = remember(allMsgs, selected) { {
        // The result follows allMsgs order, not selection order, and drops ids with no matching
        // message. For example, allMsgs ids [5, 7, 9] with selected [9, 5] gives [5, 9].
        val filtered = allMsgs.filter { it.id in selected }
        // This is set even when the filter is empty, giving an empty list rather than null, and
        // the selection is left as it is.
        forwarding.value = filtered
    } }

    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = clearSelection) { Icon(Icons.Default.Close, contentDescription = null) }
        // The count is selected.size, so it can exceed the number of messages actually forwarded
        // when some ids are missing from allMsgs.
        Text(selected.size.toString() + " پیام انتخاب شد", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        TextButton(onClick = forwardSelected) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
    }
}
