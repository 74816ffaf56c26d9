package com.valrinix.app

import kotlin.comparisons.compareValues

// مرتب‌سازی نزولی بر اساس زمان آخرین پیام؛ گروهِ بی‌پیام بالاتر از گفتگوی بی‌پیام
class EngineSummariesComparator : Comparator<ConvoSummary> {
    /**
     * Sorts newest first; without a last message, groups key as 1 and other convos as 0, so they
     * sort below any timestamped convo.
     */
    override fun compare(a: ConvoSummary, b: ConvoSummary): Int {
        val secondKey = b.last?.ts ?: if (Engine.isGroup(b.convo)) 1L else 0L
        val firstKey = a.last?.ts ?: if (Engine.isGroup(a.convo)) 1L else 0L
        return compareValues(secondKey, firstKey)
    }
}
