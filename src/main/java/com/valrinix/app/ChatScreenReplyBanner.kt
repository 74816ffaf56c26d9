/*
 * Shows the message being replied to above the input, with the sender's name, a one-line preview
 * and a close button. Its only state change comes from the close button, which clears replyTo, the
 * same state the send closures clear after a successful send.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the message to show and the shared reply state it clears.
 */
internal class ChatScreenReplyBanner(
    private val r: Msg,
    private val replyTo: MutableState<Msg?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 3 × 34 dp strip in the primary color marks the quoted message, as in the pinned
            // bar.
            Box(
                Modifier
                    .width(3.dp)
                    .height(34.dp)
                    .background(MaterialTheme.colorScheme.primary)
            )
            // Weight 1 lets the column fill the row's spare width, so the close button stays at
            // the end.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header joins a fixed prefix to the name that Engine.nameOf returns for the
                // sender.
                Text(
                    text = "پاسخ به " + Engine.nameOf(r.sender),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
                // The preview is held to one line and ends in an ellipsis when it is cut.
                Text(
                    text = U.preview(r),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Cancels the reply
            IconButton(
                content = { Icon(Icons.Default.Close, contentDescription = null) },
                onClick = { replyTo.value = null })

        }
    }
}
