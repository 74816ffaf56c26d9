/*
 * Shows, right-aligned across the full width, how many of the bio's 70 characters remain,
 * recomputed from the shared bio state on each recomposition.
 */
package com.valrinix.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

internal class SettingsScreenBioCounter(
    private val bio: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Characters left of the 70-character bio
        Text(
            (70 - bio.value.length).toString(),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.End,
        )
    }
}
