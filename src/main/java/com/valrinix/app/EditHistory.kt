/*
 * Fetches a message's past edits and decrypts each one with the user's own identity, returning
 * text and timestamp pairs.
 */
package com.valrinix.app

/** تاریخچهٔ ویرایش‌های یک پیام را از سرور می‌گیرد و می‌گشاید. */
suspend fun editHistoryBody(m: Msg): List<Pair<String, Long>> {
    return try {
        Api.history(m.id).mapNotNull { (ep, ts) ->
            try {
                // Entries that fail to decrypt or parse become null and are dropped by mapNotNull.
                val pb = Crypto.decryptFrom(Engine.identity!!, Engine.me, Engine.me, m.convo, null, ep)
                val o = org.json.JSONObject(String(pb, Charsets.UTF_8))
                o.optString("x", "") to ts
            } catch (_: Exception) { null }
        }
    } catch (_: Exception) { emptyList() }
}
