/*
 * Summarizes a conversation by its key, optional last message and unread count.
 */
package com.valrinix.app

data class ConvoSummary(
    val convo: String,
    val last: Msg?,
    val unread: Int
)
