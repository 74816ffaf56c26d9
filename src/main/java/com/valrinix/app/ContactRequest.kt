/*
 * Pairs a username and optional alias with a status and timestamp.
 */
package com.valrinix.app

data class ContactRequest(
    val username: String,
    val alias: String?,
    val status: String,
    val ts: Long
)
