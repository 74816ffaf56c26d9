/*
 * Detects messages made of one to three emoji, keeps a list of picked emoji in Engine.prefs, and
 * draws a picker panel and an animated large emoji. onlyEmojiCount walks grapheme clusters and
 * passes each one to isEmojiCluster, which checks the first code point with isEmojiCp and the rest
 * with isEmojiPart. EmojiPanel reads the stored list once and shows it as tab 0, ahead of
 * Emoji.categories. BigEmoji replays a scale spring and then a rotation wiggle whenever its key
 * changes or it is tapped.
 */
package com.valrinix.app

import android.icu.text.BreakIterator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

object Emoji {
    // per category: label, title, emoji clusters
    val categories: List<Triple<String, String, List<String>>> = listOf(
        Triple("", "", split("")),
        Triple("", "", split("")),
        Triple("", "", split("")),
        Triple("", "", split("")),
        Triple("", "", split("")),
        Triple("", "", split("")),
        Triple("", "", split("")),
        Triple("", "", split(""))
    )

    private fun split(s: String) = s.split(*charArrayOf()).filter { it.isNotEmpty() }

    /**
     * Code points accepted as a cluster's base. 0x1F000..0x1FAFF also covers regional indicators
     * and skin-tone modifiers, so flags and toned emoji pass as a base followed by parts.
     */
    private fun isEmojiCp(cp: Int) =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
        cp in 0x2B00..0x2BFF || cp in 0x2194..0x21AA || cp == 0x2934 || cp == 0x2935 ||
        cp in 0x25AA..0x25FE || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 ||
        cp == 0x2122 || cp == 0x2139 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299

    /**
     * Also allows zero-width joiner, variation selectors, the combining keycap and tag characters,
     * but only after the first code point.
     */
    private fun isEmojiPart(cp: Int) =
        isEmojiCp(cp) || cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3 ||
        cp in 0xE0020..0xE007F

    private fun isEmojiCluster(c: String): Boolean {
        val cps = c.codePoints().toArray()
        if (cps.isEmpty()) return false
        val first = cps[0]
        // A digit, '#' or '*' counts as a base only when 0x20E3 appears in the cluster. For
        // example 0x23, 0xFE0F, 0x20E3 passes, while a lone "5" fails.
        val keycap = (first in 0x30..0x39 || first == 0x23 || first == 0x2A) && cps.contains(0x20E3)
        if (!keycap && !isEmojiCp(first)) return false
        // ZWJ sequences pass when every later code point is a part, e.g. 0x1F468, 0x200D, 0x1F469.
        return cps.drop(1).all { isEmojiPart(it) }
    }

    // count of emoji clusters when EVERY cluster of a <=64-char message is emoji (1..3),
    // else 0 = normal message
    fun onlyEmojiCount(text: String): Int {
        val s = text.trim()
        // Length is counted in UTF-16 units, so surrogate pairs count twice; whitespace-only input
        // returns 0.
        if (s.isEmpty() || s.length > 64) return 0
        // Boundaries fall between grapheme clusters, so a ZWJ or flag sequence is counted as one.
        val breaks = BreakIterator.getCharacterInstance()
        breaks.setText(s)
        var count = 0
        var start = breaks.first()
        var end = breaks.next()
        while (end != BreakIterator.DONE) {
            val c = s.substring(start, end)
            // Blank clusters are skipped. "👍 👍" gives 2, "👍x" gives 0, and a fourth emoji returns
            // 0 as soon as it is found.
            if (c.isNotBlank()) { if (!isEmojiCluster(c)) return 0; count++; if (count > 3) return 0 }
            start = end
            end = breaks.next()
        }
        return count
    }

    // recently used emoji, newest first, at most 32
    fun recent(): List<String> =
        (Engine.prefs.getString("", "") ?: "")
            .split(*charArrayOf()).filter { it.isNotEmpty() }
    fun addRecent(e: String) {
        // Moves e to the front and drops its earlier copy, so picking an emoji again reorders the
        // list without growing it, then caps it at 32.
        val list = (listOf(e) + recent().filter { it != e }).take(32)
        Engine.prefs.edit().putString("", list.joinToString(" ")).apply()
    }
}

/** Emoji picker panel with a "recent" tab followed by the emoji categories. */
@Composable
fun EmojiPanel(onPick: (String) -> Unit) {
    // Index 0 is the recent tab; with no history the panel opens on index 1, the first category.
    var tab by remember { mutableIntStateOf(if (Emoji.recent().isEmpty()) 1 else 0) }
    // Held as a snapshot, so the grid only changes when this state is reassigned below.
    var recent by remember { mutableStateOf(Emoji.recent()) }
    // Rebuilt on each recomposition, so the row's indices and tabs[tab] refer to the same list.
    val tabs = listOf(Triple("🕘", "اخیر", recent)) + Emoji.categories

    Column(Modifier.fillMaxWidth().height(290.dp)) {
        LazyRow(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            itemsIndexed(tabs) { i, t ->
                val sel = tab == i
                Box(Modifier.padding(horizontal = 3.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (sel) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable { tab = i }.padding(horizontal = 10.dp, vertical = 6.dp)) {
                    Text(t.first, fontSize = 18.sp)
                }
            }
        }
        val items = tabs[tab].third
        if (items.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("هنوز ایموجی‌ای نفرستاده‌اید", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
        } else {
            // Adaptive fits as many 44dp columns as the width allows, e.g. 352dp gives 8.
            // weight(1f) gives the grid the height left under the tab row in the 290dp column.
            LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.fillMaxWidth().weight(1f)) {
                items(items) { e ->
                    Text(e, fontSize = 26.sp,
                        modifier = Modifier.clickable {
                            // The list is reread after onPick, so any change it makes to the
                            // stored list shows on other tabs.
                            onPick(e)
                            // keep the recent tab stable while it is being shown
                            if (tab != 0) recent = Emoji.recent()
                        }.padding(8.dp))
                }
            }
        }
    }
}

/** Single emoji rendered big with an elastic entrance and a wiggle; tapping replays it. */
@Composable
fun BigEmoji(text: String, key: Any, sizeSp: Int = 32) {
    val scope = rememberCoroutineScope()
    // Starts at 0.4 so the first frame, before the effect runs, is already shrunk.
    val scale = remember { Animatable(0.4f) }
    val angle = remember { Animatable(0f) }
    // Calls run in sequence, so the wiggle begins only after the spring settles.
    suspend fun play() {
        scale.snapTo(0.4f)
        // A damping ratio below 1 overshoots past full size before settling.
        scale.animateTo(1f, spring(dampingRatio = 0.35f, stiffness = 400f))
        // Goes from 0 back to 0 degrees through -14, 12, -8 and 4 over 700ms, a decaying wiggle.
        angle.animateTo(0f, keyframes { durationMillis = 700; (-14f) at 120; (12f) at 260; (-8f) at 400; (4f) at 540 })
    }
    // Runs on entry and again on each key change, cancelling the previous run.
    LaunchedEffect(key) { play() }
    val source = remember { MutableInteractionSource() }
    // No ripple is shown. Each tap starts a new play, and a new snapTo or animateTo on an
    // Animatable cancels its running animation.
    Row(Modifier.clickable(interactionSource = source, indication = null) { scope.launch { play() } }) {
        Text(
            text = text.trim(),
            fontSize = sizeSp.sp,
            lineHeight = (sizeSp * 1.25f).sp,
            modifier = Modifier.graphicsLayer {
                // Reading the values inside graphicsLayer updates the layer each frame without
                // recomposing Text.
                scaleX = scale.value; scaleY = scale.value; rotationZ = angle.value
            },
        )
    }
}
