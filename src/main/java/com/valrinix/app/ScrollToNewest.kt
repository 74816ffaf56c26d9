package com.valrinix.app

import androidx.compose.foundation.lazy.LazyListState

/**
 * Index 0 is the newest row, drawn at the bottom, so this scrolls to the conversation end.
 */
internal suspend fun scrollToNewest(listState: LazyListState) {
    // به تهِ مکالمه (عنصر ۰ در چیدمان معکوس پایین است).
    listState.animateScrollToItem(0)
}
