package com.valrinix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Nullable fields are read only after isNull, so a JSON null becomes Kotlin null rather than the
 * string "null". An empty bio and a last_seen of 0 or less are also treated as absent.
 */
fun parseUsers(raw: String): List<UserInfo> {
    val arr = JSONArray(raw)
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        UserInfo(
            o.getString("username"),
            if (o.isNull("pubkey")) null else o.getString("pubkey"),
            o.getBoolean("online"),
            if (o.isNull("display_name")) null else o.getString("display_name"),
            o.optInt("avatar_ver", 0),
            o.optBoolean("dm", true),
            if (o.isNull("bio")) null else o.optString("bio", "").ifEmpty { null },
            if (o.isNull("last_seen")) null else o.optLong("last_seen").takeIf { it > 0 },
            o.optBoolean("hidden", false),
            o.optBoolean("recently", false),
        )
    }
}

fun parseGroups(raw: String): List<GroupInfo> {
    val arr = JSONArray(raw)
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Missing "members", "key" or "name" throws JSONException and fails the whole list, not
        // just one group.
        val m = o.getJSONArray("members")
        GroupInfo(o.getString("key"), o.getString("name"),
            (0 until m.length()).map { j -> m.getString(j) })
    }
}

/** HTTP client of the chat server. */
object Api {
    @Volatile var token: String? = null

    /** A refused request: HTTP status, the server's error word and, for rate limits, the seconds to wait. */
    class HttpError(val code: Int, val error: String?, val wait: Int = 0) : Exception("HTTP $code ${error ?: ""}")

    fun login(username: String, pass: String, pub: String): JSONObject = TODO("#3")
    fun codeLogin(phone: String, code: String, pub: String?): JSONObject = TODO("#3")
    fun signup(ticket: String, username: String, displayName: String, pub: String): JSONObject = TODO("#3")
    fun smsCode(phone: String): Unit = TODO("#3")
    fun deviceCode(): JSONObject = TODO("#3")
    fun authConfig(): JSONObject = TODO("#3")
    fun reauthSms(): Unit = TODO("#3")
    fun logout(token: String): Unit = TODO("#3")
    fun lookup(phones: List<String>): JSONArray = TODO("#8")
    fun contactAction(what: String, username: String, accept: Boolean): String? = TODO("#8")
    fun setProfile(name: String, bio: String): Unit = TODO("#8")
    fun uploadAvatar(bytes: ByteArray): Int = TODO("#8")
    fun deleteAvatar(): Int = TODO("#8")
    fun downloadAvatar(user: String): ByteArray = TODO("#8")
    fun privacy(hideSeen: Boolean, hideLastSeen: Boolean): JSONObject = TODO("#8")
    fun setFindable(on: Boolean): JSONObject = TODO("#8")
    fun presence(device: String, active: Boolean): Unit = TODO("#4")
    fun typing(convo: String): Unit = TODO("#4")
    fun signal(peer: String, kind: String, enc: String): Boolean = TODO("#4")
    fun turn(): TurnInfo? = TODO("#9")
    fun stream(lastId: Long, cseq: Long, rseq: Long, device: String, visible: Boolean,
               onConnect: () -> Unit, onFrame: (String, String) -> Unit): Unit = TODO("#4")
    fun cancelStream(): Unit = TODO("#4")
    fun download(fileId: String): ByteArray = TODO("#7")
    fun downloadRange(fileId: String, from: Long, read: (java.io.InputStream) -> Unit): Unit = TODO("#7")
    fun edit(id: Long, ep: String, history: String): Long = TODO("#6")
    fun history(id: Long): List<Pair<String, Long>> = TODO("#6")
    fun deleteForAll(id: Long): Unit = TODO("#6")
    fun react(id: Long, emoji: String?): Unit = TODO("#6")
    fun pin(convo: String, id: Long?): Unit = TODO("#6")
}
