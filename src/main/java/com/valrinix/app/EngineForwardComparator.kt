package com.valrinix.app

/** ascending by timestamp */
class EngineForwardComparator : Comparator<Msg> { override fun compare(a: Msg, b: Msg) = compareValues(a.ts, b.ts) }
