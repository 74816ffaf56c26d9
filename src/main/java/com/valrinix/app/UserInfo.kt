package com.valrinix.app

/** A user as the server shows them to us; lastSeen is null when unknown or hidden. */
data class UserInfo(
    val username: String,
    val pubkey: String?,
    val online: Boolean,
    val displayName: String?,
    val avatarVersion: Int,
    val dm: Boolean,
    val bio: String?,
    val lastSeen: Long?,
    val hidden: Boolean,
    val recently: Boolean,
)
