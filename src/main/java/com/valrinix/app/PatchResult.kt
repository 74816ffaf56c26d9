package com.valrinix.app

/** Server reply to an upload chunk. */
class PatchResult(val offset: Long, val done: Boolean, val fileId: String?)
