package com.valrinix.app

import kotlin.comparisons.compareValues

class EngineReactionsOfComparator<T> : Comparator<Any?> {
    /**
     * Sorts pairs by the size of their second list, largest first, because b is compared before a.
     */
    override fun compare(a: Any?, b: Any?) = compareValues(
        ((b as Pair<*, *>).second as List<*>).size,
        ((a as Pair<*, *>).second as List<*>).size
    )
}
