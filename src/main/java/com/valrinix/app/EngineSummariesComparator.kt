package com.valrinix.app

import kotlin.comparisons.compareValues

// مرتب‌سازی نزولی بر اساس زمان آخرین پیام؛ گروهِ بی‌پیام بالاتر از گفتگوی بی‌پیام
class EngineSummariesComparator<T> : Comparator<T> {
    /**
     * Sorts newest first; without a last message, groups key as 1 and other convos as 0, so they
     * sort below any timestamped convo.
     */
    override fun compare(a: T, b: T): Int {
        val second = b as ConvoSummary
        val secondKey = second.last?.ts ?: if (Engine.isGroup(second.convo)) 1L else 0L
        val first = a as ConvoSummary
        val firstKey = first.last?.ts ?: if (Engine.isGroup(first.convo)) 1L else 0L
        return compareValues(secondKey, firstKey)
    }
}
