package com.valrinix.app

import kotlin.comparisons.compareValues

class EngineReactionsOfComparator : Comparator<Pair<String, List<String>>> {
    /**
     * Sorts pairs by the size of their second list, largest first, because b is compared before a.
     */
    override fun compare(a: Pair<String, List<String>>, b: Pair<String, List<String>>) = compareValues(
        b.second.size,
        a.second.size
    )
}
