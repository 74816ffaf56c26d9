package com.valrinix.app

import android.database.Cursor
import org.json.JSONObject

/**
 * Column order MUST match COLS (used positionally by the cursor mapper).
 */
private const val COLS =
    "id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions"

fun locStr(l: Loc?) = l?.let { "${it.lat},${it.lon},${it.acc}" }
private fun parseLoc(s: String?): Loc? = s?.split(',')?.let {
    // Needs exactly three fields. A bad lat or lon yields null, while a bad accuracy falls back to
    // 0.
    if (it.size == 3) it[0].toDoubleOrNull()?.let { lat -> it[1].toDoubleOrNull()?.let { lon -> Loc(lat, lon, it[2].toIntOrNull() ?: 0) } }
    else null
}
/**
 * An empty list is stored as null, and parseWave turns null back into an empty list.
 */
fun waveStr(w: List<Int>) = if (w.isEmpty()) null else w.joinToString(",")
private fun parseWave(s: String?): List<Int> = s?.split(',')?.mapNotNull { it.toIntOrNull() } ?: emptyList()
fun reactionsStr(r: Map<String, String>): String? =
    if (r.isEmpty()) null else org.json.JSONObject().apply { r.forEach { (u, e) -> put(u, e) } }.toString()

/**
 * Malformed JSON or a non-string value gives an empty map instead of throwing.
 */
fun parseReactions(s: String?): Map<String, String> = try {
    if (s.isNullOrEmpty()) emptyMap() else org.json.JSONObject(s).let { o -> o.keys().asSequence().associate { it to o.getString(it) } }
} catch (e: Exception) {
    emptyMap()
}

/**
 * Reads columns by index, so it only works on a cursor selected with COLS in that exact order.
 * Indexes 0..27 follow the COLS list. Boolean flags are stored as 1 or 0.
 */
private fun Cursor.toMsg() = Msg(
    id = getLong(0), convo = getString(1), sender = getString(2), mine = getInt(3) == 1, ts = getLong(4),
    type = getString(5), text = getString(6) ?: "", fileId = getString(7), fileName = getString(8), mime = getString(9),
    size = getLong(10), fileKey = getString(11), w = getInt(12), h = getInt(13), replyId = getLong(14),
    replyUser = getString(15), replyText = getString(16), localPath = getString(17), read = getInt(18) == 1,
    status = getInt(19), uploadId = getString(20), edited = getLong(21),
    fwFrom = getString(22), fwName = getString(23), duration = getLong(24),
    wave = parseWave(getString(25)), loc = parseLoc(getString(26)), reactions = parseReactions(getString(27)),
)
