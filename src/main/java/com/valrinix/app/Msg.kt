package com.valrinix.app

/** Local rendering model for a message bubble. */
data class Msg(
    val id: Long,
    val convo: String,
    val sender: String,
    val mine: Boolean,
    val ts: Long,
    val type: String,
    val text: String,
    val fileId: String?,
    val fileName: String?,
    val mime: String?,
    val size: Long,
    val fkey: String?,
    val w: Int,
    val h: Int,
    val replyId: Long,
    val replyUser: String?,
    val replyText: String?,
    val localPath: String?,     // on-device copy of the attachment, if any
    val read: Boolean,
    /** Delivery state for messages we sent. */
    val status: Int = 0,
    val uploadId: String? = null, // upload id while a file uploads
    val edited: Long = 0,         // when edited (0 = never)
    val fwFrom: String? = null,   // forward origin username (non-null = forwarded)
    val fwName: String? = null,   // forward origin display name
    val dur: Long = 0,            // voice note: duration
    val wave: List<Int> = emptyList(), // voice note: waveform amplitude bins
    val loc: Loc? = null,         // location share
    val reactions: Map<String, String> = emptyMap(), // emoji keyed by the user who reacted
)
