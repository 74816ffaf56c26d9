package com.valrinix.app

import android.icu.text.BreakIterator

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

    private fun isEmojiCp(cp: Int) =
        cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF ||
        cp in 0x2B00..0x2BFF || cp in 0x2194..0x21AA || cp == 0x2934 || cp == 0x2935 ||
        cp in 0x25AA..0x25FE || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 ||
        cp == 0x2122 || cp == 0x2139 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299

    private fun isEmojiPart(cp: Int) =
        isEmojiCp(cp) || cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0x20E3 ||
        cp in 0xE0020..0xE007F

    private fun isEmojiCluster(c: String): Boolean {
        val cps = c.codePoints().toArray()
        if (cps.isEmpty()) return false
        val first = cps[0]
        val keycap = (first in 0x30..0x39 || first == 0x23 || first == 0x2A) && cps.contains(0x20E3)
        if (!keycap && !isEmojiCp(first)) return false
        return cps.drop(1).all { isEmojiPart(it) }
    }

    // count of emoji clusters when EVERY cluster of a <=64-char message is emoji (1..3),
    // else 0 = normal message
    fun onlyEmojiCount(text: String): Int {
        val s = text.trim()
        if (s.isEmpty() || s.length > 64) return 0
        val it = BreakIterator.getCharacterInstance()
        it.setText(s)
        var count = 0
        var start = it.first()
        var end = it.next()
        while (end != BreakIterator.DONE) {
            val c = s.substring(start, end)
            if (c.isNotBlank()) { if (!isEmojiCluster(c)) return 0; count++; if (count > 3) return 0 }
            start = end
            end = it.next()
        }
        return count
    }

    // recently used emoji, newest first, at most 32
    fun recent(): List<String> =
        (Engine.prefs.getString("", "") ?: "")
            .split(*charArrayOf()).filter { it.isNotEmpty() }
    fun addRecent(e: String) {
        val list = (listOf(e) + recent().filter { it != e }).take(32)
        Engine.prefs.edit().putString("", list.joinToString(" ")).apply()
    }
}
