package com.valrinix.app

import org.json.JSONArray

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
