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

/** HTTP client of the chat server: JSON over HTTPS that trusts exactly R.raw.server_cert. */
object Api {
    @Volatile var token: String? = null

    /** A refused request: HTTP status, the server's error word and, for rate limits, the seconds to wait. */
    class HttpError(val code: Int, val error: String?, val wait: Int = 0) : Exception("HTTP $code ${error ?: ""}")

    private val tls: javax.net.ssl.SSLContext by lazy {
        val cert = Engine.app.resources.openRawResource(R.raw.server_cert).use {
            java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
        val ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("server", cert) }
        val tmf = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        javax.net.ssl.SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    private fun open(method: String, path: String, auth: String? = token, readTimeout: Int = 30_000): javax.net.ssl.HttpsURLConnection =
        (java.net.URL(Config.base + path).openConnection() as javax.net.ssl.HttpsURLConnection).apply {
            sslSocketFactory = tls.socketFactory
            requestMethod = method; connectTimeout = 15_000; this.readTimeout = readTimeout
            if (auth != null) setRequestProperty("Authorization", "Bearer $auth")
        }

    /** Throws [HttpError] with the server's error word for any status of 400 or more. */
    private fun check(c: java.net.HttpURLConnection) {
        val code = c.responseCode
        if (code < 400) return
        val o = try { JSONObject(c.errorStream?.use { String(it.readBytes()) } ?: "{}") } catch (_: Exception) { JSONObject() }
        throw HttpError(code, o.optString("error").ifEmpty { null }, o.optInt("wait"))
    }

    private fun call(method: String, path: String, body: Any? = null, auth: String? = token): String {
        val c = open(method, path, auth)
        try {
            if (body != null) {
                c.doOutput = true
                val bytes = if (body is ByteArray) body else body.toString().toByteArray()
                c.setRequestProperty("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
                c.outputStream.use { it.write(bytes) }
            }
            check(c)
            return c.inputStream.use { String(it.readBytes()) }
        } finally { c.disconnect() }
    }
    private fun obj(method: String, path: String, body: Any? = null) = JSONObject(call(method, path, body).ifEmpty { "{}" })
    private fun q(s: String) = java.net.URLEncoder.encode(s, "UTF-8")

    fun login(username: String, pass: String, pub: String) =
        obj("POST", "/auth/login", JSONObject().put("username", username).put("password", pass).put("pubkey", pub))
    fun codeLogin(phone: String, code: String, pub: String?) =
        obj("POST", "/auth/code", JSONObject().put("phone", phone).put("code", code).put("pubkey", pub ?: JSONObject.NULL))
    fun signup(ticket: String, username: String, displayName: String, pub: String) =
        obj("POST", "/auth/signup", JSONObject().put("ticket", ticket).put("username", username).put("display_name", displayName).put("pubkey", pub))
    fun smsCode(phone: String) { obj("POST", "/auth/sms", JSONObject().put("phone", phone)) }
    fun deviceCode() = obj("POST", "/auth/device-code")
    fun authConfig() = obj("GET", "/auth/config")
    fun reauthSms() { obj("POST", "/auth/reauth-sms") }
    fun logout(token: String) { call("POST", "/auth/logout", auth = token) }
    fun me() = obj("GET", "/me")
    fun users() = call("GET", "/users")
    fun groups() = call("GET", "/groups")
    fun requests() = obj("GET", "/requests")
    /** Sets this account's identity key and its backup; [secret] is the account password or an SMS code. */
    fun putKeys(pub: String, backup: JSONObject, secret: String) {
        obj("PUT", "/keys", JSONObject().put("pubkey", pub).put("backup", backup).put("password", secret))
    }
    /** Which of [phones] belong to findable accounts: [{phone, username, display_name, connected}]. */
    fun lookup(phones: List<String>) = JSONArray(call("POST", "/lookup", JSONObject().put("phones", JSONArray(phones))))
    /** request, accept, reject or cancel a contact request; the server's status word. */
    fun contactAction(what: String, username: String, accept: Boolean): String? =
        obj("POST", "/contacts", JSONObject().put("action", what).put("username", username).put("accept", accept)).optString("status").ifEmpty { null }
    fun setProfile(name: String, bio: String) { obj("PUT", "/profile", JSONObject().put("display_name", name).put("bio", bio)) }
    /** Uploads this account's avatar; its new version. */
    fun uploadAvatar(bytes: ByteArray) = JSONObject(call("PUT", "/avatar", bytes)).getInt("version")
    fun deleteAvatar() = obj("DELETE", "/avatar").getInt("version")
    fun downloadAvatar(user: String) = bytes("/avatars/${q(user)}")
    fun privacy(hideSeen: Boolean, hideLastSeen: Boolean) = obj("PUT", "/privacy", JSONObject().put("hide_seen", hideSeen).put("hide_last_seen", hideLastSeen))
    fun setFindable(on: Boolean) = obj("PUT", "/findable", JSONObject().put("on", on))
    fun presence(device: String, active: Boolean) { obj("POST", "/presence", JSONObject().put("device", device).put("active", active)) }
    fun typing(convo: String) { obj("POST", "/typing", JSONObject().put("convo", convo)) }
    /** Relays a sealed signal; true when the peer is online to get it now. */
    fun signal(peer: String, kind: String, enc: String) =
        obj("POST", "/signal", JSONObject().put("to", peer).put("kind", kind).put("body", enc)).optBoolean("online")
    /** Sends a sealed message; the server's (id, time). */
    fun send(to: String, body: String) = obj("POST", "/messages", JSONObject().put("to", to).put("body", body)).let { it.getLong("id") to it.getLong("ts") }
    /** Delivered and read marks: convo → (delivered up to, read up to). */
    fun ack(acks: Map<String, Pair<Long, Long>>) {
        obj("POST", "/ack", JSONObject().put("acks", JSONArray(acks.map { (c, v) -> JSONObject().put("convo", c).put("d", v.first).put("r", v.second) })))
    }
    fun receipts() = obj("GET", "/receipts")
    /** TURN servers and a time-limited credential; expiresAt in milliseconds. */
    fun turn(): TurnInfo? = obj("GET", "/turn").let { o ->
        val urls = o.getJSONArray("urls")
        TurnInfo((0 until urls.length()).map { urls.getString(it) }, o.getString("user"), o.getString("cred"), o.getLong("expires") * 1000)
    }

    @Volatile private var streamConn: java.net.HttpURLConnection? = null
    /** The event stream: blocks while it is open, calling [onFrame] for each event; ends when it drops. */
    fun stream(lastId: Long, cseq: Long, rseq: Long, device: String, visible: Boolean,
               onConnect: () -> Unit, onFrame: (String, String) -> Unit) {
        val c = open("GET", "/stream?last_id=$lastId&cseq=$cseq&rseq=$rseq&device=${q(device)}&visible=$visible", readTimeout = 25_000)
        streamConn = c
        try {
            check(c)
            onConnect()
            c.inputStream.bufferedReader().use { r ->
                var ev = ""
                while (streamConn === c) {                    // dropped by cancelStream: gone at the next line
                    val line = r.readLine() ?: break
                    if (line.startsWith("event: ")) ev = line.substring(7)
                    else if (line.startsWith("data: ") && ev.isNotEmpty()) { onFrame(ev, line.substring(6)); ev = "" }
                }
            }
        } finally { streamConn = null; c.disconnect() }
    }
    /** Drops the open stream; closing TLS waits for the blocked read (or the next heartbeat), so it is done off the caller's thread. */
    fun cancelStream() { streamConn?.let { c -> streamConn = null; Thread { c.disconnect() }.start() } }
    /** Starts a resumable upload of [size] sealed bytes; its id. */
    fun startUpload(size: Long): String = obj("POST", "/uploads", JSONObject().put("size", size)).getString("upload_id")
    private fun patch(o: JSONObject) = PatchResult(o.getLong("offset"), o.getBoolean("done"), if (o.isNull("file_id")) null else o.getString("file_id"))
    /** Where an upload stands, to resume it. */
    fun uploadState(id: String) = patch(obj("GET", "/uploads/$id"))
    /** Appends [chunk] at [offset]; the server answers where the upload stands then. */
    fun uploadChunk(id: String, offset: Long, chunk: ByteArray) = patch(JSONObject(call("PUT", "/uploads/$id?offset=$offset", chunk)))
    /** GETs [path], from byte [from] on when given, and hands its body to [read]. */
    private fun <T> get(path: String, from: Long? = null, read: (java.io.InputStream) -> T): T {
        val c = open("GET", path)
        if (from != null) c.setRequestProperty("Range", "bytes=$from-")
        try { check(c); return c.inputStream.use(read) } finally { c.disconnect() }
    }
    private fun bytes(path: String) = get(path) { it.readBytes() }
    fun download(fileId: String) = bytes("/files/${q(fileId)}")
    /** Reads a stored file from byte [from] on. */
    fun downloadRange(fileId: String, from: Long, read: (java.io.InputStream) -> Unit) = get("/files/${q(fileId)}", from, read)
    /** Replaces a message's sealed body; [history] is the earlier text sealed for the sender alone. The edit's time. */
    fun edit(id: Long, ep: String, history: String) = obj("PUT", "/messages/$id", JSONObject().put("body", ep).put("history", history)).getLong("edited")
    /** The sender's earlier versions: (sealed text, replaced at). */
    fun history(id: Long) = JSONArray(call("GET", "/messages/$id/history")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it).let { o -> o.getString("body") to o.getLong("ts") } }
    }
    fun deleteForAll(id: Long) { call("DELETE", "/messages/$id") }
    fun react(id: Long, emoji: String?) { obj("POST", "/messages/$id/react", JSONObject().put("emoji", emoji ?: JSONObject.NULL)) }
    fun pin(convo: String, id: Long?) { obj("POST", "/pins", JSONObject().put("convo", convo).put("id", id ?: JSONObject.NULL)) }
}
