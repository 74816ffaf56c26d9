/*
 * Immutable holder for urls, user, cred and expiresAt, with no logic.
 */
package com.valrinix.app

class TurnInfo(val urls: List<String>, val user: String, val cred: String, val expiresAt: Long)
