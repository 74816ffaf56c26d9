/*
 * Stand-in for the chat server: a small working server on the JDK's HttpsServer, not the real
 * one. HTTPS on 127.0.0.1 with the key of stubs/server/server.p12 (its certificate is the app's
 * res/raw/server_cert.pem). It keeps accounts, sessions, codes, contacts, groups, messages
 * (ciphertext only), events, files and avatars in memory. The SMS gateway is a plain stand-in
 * that prints each code on the server's output.
 * Run: java -cp <test classpath> server.ServerKt [port]
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** A refusal sent as HTTP status plus {"error": word, "wait": seconds}. */
class Refuse(val code: Int, val error: String, val wait: Int = 0) : Exception(error)

/** The SMS gateway stand-in: prints what it would send; [down] makes it unavailable. */
class SmsGateway {
    @Volatile var down = false
    val sent = java.util.concurrent.ConcurrentHashMap<String, String>()
    fun send(phone: String, code: String) {
        if (down) throw Refuse(503, "sms_unavailable")
        sent[phone] = code
        println("SMS to $phone: code $code")
    }
}

class Account(val username: String, var displayName: String, var phone: String?) {
    var passHash: String? = null
    var pubkey: String? = null
    var backup: JSONObject? = null
    var bio = ""
    var avatar: ByteArray? = null
    var avatarVer = 0
    var hideSeen = false
    var hideLastSeen = false
    var findable = true
    var lastSeen = 0L
    val devices = HashMap<String, Boolean>()      // device with an open stream → visible
    val online get() = devices.values.any { it }
    val contacts = HashSet<String>()
    var cseq = 0L
    var rseq = 0L
}

/** One event for one user: class m (message, key = id), r (receipt), c (change) or e (live only). */
class Ev(val n: Long, val cls: Char, val key: Long, val name: String, val data: JSONObject)

class Group(val key: String, val name: String, val members: MutableList<String>)
class Request(val from: String, val to: String, val ts: Long)

class ChatServer(port: Int = 0, val sms: SmsGateway = SmsGateway()) {
    private val http: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port
    private val rnd = SecureRandom()
    @Volatile var passwordLogin = true
    @Volatile var now: () -> Long = System::currentTimeMillis

    val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()            // token → username
    private val codes = HashMap<String, Triple<String, Long, Int>>()  // phone → (code, expires, failures)
    private val deviceCodes = HashMap<String, Pair<String, Long>>()   // code → (phone, expires)
    private val tickets = HashMap<String, Pair<String, Long>>()       // ticket → (phone, expires)
    private val reauth = HashMap<String, Pair<String, Long>>()        // username → (sms code, expires)
    private val sentAt = HashMap<String, MutableList<Long>>()         // phone → sms times
    private val failures = HashMap<String, MutableList<Long>>()       // key → failure times
    private val signups = ArrayList<Long>()
    val groups = HashMap<String, Group>()
    val requests = ArrayList<Request>()
    val messages = LinkedHashMap<Long, JSONObject>()
    val logs = HashMap<String, MutableList<Ev>>()
    val receipts = HashMap<Pair<String, String>, Pair<Long, Long>>()   // (reader, peer or group) → (delivered, read)
    private var evN = 0L
    private var msgId = 1000L
    private val history = HashMap<Long, MutableList<JSONObject>>()   // message → earlier versions, for its sender
    val pins = HashMap<String, Long>()
    /** Uploaded (sealed) files live in this folder, an upload as "<id>.up" until it is whole. */
    val dir: File = java.nio.file.Files.createTempDirectory("chat-files").toFile()
    private val uploads = HashMap<String, Long>()                    // upload id → expected size
    /** Largest sealed file: the client's limit (Config.MAX_FILE_BYTES) plus a 16-byte tag per 1 MiB frame. */
    val maxFile = 2139095040L + (2139095040L / 1_048_576 + 1) * 16
    /** How many phone numbers one account may look up a day. */
    @Volatile var lookupLimit = 500
    private val lookups = HashMap<String, MutableList<Long>>()          // username → times of looked-up numbers
    private var avatarVer = 0
    /** Drops the connection during the next this-many chunks, as a broken network would. */
    @Volatile var dropChunks = 0                       // group, or "a|b" for two users → message

    init {
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        val p12 = File(System.getProperty("server.p12", "stubs/server/server.p12"))
        p12.inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex -> serve(ex) }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun token() = ByteArray(24).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun digits(n: Int) = (1..n).joinToString("") { rnd.nextInt(10).toString() }
    private fun hash(pass: String, user: String) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pass.toCharArray(), "valrinix:$user".toByteArray(), 20_000, 256)).encoded
        .joinToString("") { "%02x".format(it) }

    /** Counts failures of [key] in the last ten minutes; past [max] the caller waits. */
    private fun tooMany(key: String, max: Int = 5) = (failures[key] ?: mutableListOf()).count { it > now() - 600_000 } >= max
    private fun fail(key: String) { failures.getOrPut(key) { mutableListOf() }.add(now()) }

    fun addAccount(username: String, displayName: String, password: String?, phone: String?) = synchronized(this) {
        Account(username, displayName, phone).also { a ->
            a.passHash = password?.let { hash(it, username) }
            accounts[username] = a
        }
    }
    fun revoke(username: String) = synchronized(this) { sessions.values.removeAll { it == username }; (this as Object).notifyAll() }

    private class Req(val ex: HttpExchange, val method: String, val parts: List<String>, val query: Map<String, String>, val body: ByteArray) {
        val json: JSONObject by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body)) }
        var user: String? = null
    }

    private fun serve(ex: HttpExchange) {
        try {
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val r = Req(ex, ex.requestMethod, ex.requestURI.path.split('/').filter { it.isNotEmpty() }, q, ex.requestBody.readBytes())
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            if (r.parts == listOf("stream")) return stream(ex, bearer, q)
            if (r.parts.size == 2 && r.parts[0] == "files" && r.method == "GET") return download(ex, bearer, r.parts[1])
            val out = synchronized(this) {
                bearer?.let { r.user = sessions[it] }
                route(r)
            }
            when (out) {
                is ByteArray -> reply(ex, 200, out, "application/octet-stream")
                else -> reply(ex, 200, (out ?: JSONObject()).toString().toByteArray(), "application/json")
            }
        } catch (e: Refuse) {
            reply(ex, e.code, JSONObject().put("error", e.error).put("wait", e.wait).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            e.printStackTrace()
            reply(ex, 500, JSONObject().put("error", "internal").toString().toByteArray(), "application/json")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun me(r: Req): Account = r.user?.let { accounts[it] } ?: throw Refuse(401, "unauthorized")

    private fun route(r: Req): Any? {
        val p = r.parts
        if (p.size >= 2 && p[0] == "messages") return action(r, me(r), p[1].toLong())
        if (p.size == 2 && p[0] == "uploads") return upload(r, p[1])
        if (p.size == 2 && p[0] == "avatars" && r.method == "GET") { me(r); return accounts[p[1]]?.avatar ?: throw Refuse(404, "not_found") }
        return when ("${r.method} ${p.joinToString("/")}") {
            "GET auth/config" -> JSONObject().put("password_login", passwordLogin).put("sms", !sms.down)
            "POST auth/login" -> login(r)
            "POST auth/sms" -> smsCode(r.json.getString("phone"))
            "POST auth/code" -> codeLogin(r)
            "POST auth/signup" -> signup(r)
            "POST auth/device-code" -> deviceCode(me(r))
            "POST auth/reauth-sms" -> reauthSms(me(r))
            "POST auth/logout" -> { sessions.remove(r.ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")); null }
            "PUT keys" -> putKeys(me(r), r.json)
            "GET me" -> meJson(me(r))
            "GET users" -> users(me(r))
            "GET groups" -> JSONArray(groupsOf(me(r).username).map { g ->
                JSONObject().put("key", g.key).put("name", g.name).put("members", JSONArray(g.members)) })
            "GET requests" -> requestsJson(me(r))
            "POST messages" -> send(me(r).username, r.json.getString("to"), r.json.getString("body"))
            "POST ack" -> { val a = r.json.getJSONArray("acks"); for (i in 0 until a.length()) a.getJSONObject(i).let {
                ack(me(r).username, it.getString("convo"), it.getLong("d"), it.getLong("r")) }; null }
            "GET receipts" -> receiptsOf(me(r))
            "POST typing" -> typing(me(r).username, r.json.getString("convo"))
            "GET turn" -> turn(me(r).username)
            "POST signal" -> JSONObject().put("online", signal(me(r).username, r.json.getString("to"), r.json.getString("kind"), r.json.getString("body")))
            "POST presence" -> { val a = me(r); if (r.json.getString("device") in a.devices) { a.devices[r.json.getString("device")] = r.json.getBoolean("active"); presence(a) }; null }
            "POST uploads" -> { me(r); val size = r.json.getLong("size")
                if (size > maxFile) throw Refuse(413, "too_large")
                val id = token(); uploads[id] = size; File(dir, "$id.up").createNewFile(); JSONObject().put("upload_id", id) }
            "POST lookup" -> lookup(me(r), r.json.getJSONArray("phones"))
            "POST contacts" -> JSONObject().put("status", contact(me(r), r.json.getString("action"), r.json.getString("username")))
            "PUT profile" -> { val a = me(r); a.displayName = r.json.getString("display_name").ifEmpty { a.username }
                a.bio = r.json.getString("bio").take(70); changed("users", *watchers(a).toTypedArray()); null }
            "PUT avatar" -> { val a = me(r); a.avatar = r.body; a.avatarVer = ++avatarVer; changed("users", *watchers(a).toTypedArray())
                JSONObject().put("version", a.avatarVer) }
            "DELETE avatar" -> { val a = me(r); a.avatar = null; a.avatarVer = 0; changed("users", *watchers(a).toTypedArray())
                JSONObject().put("version", 0) }
            "PUT privacy" -> { val a = me(r); a.hideSeen = r.json.getBoolean("hide_seen"); a.hideLastSeen = r.json.getBoolean("hide_last_seen")
                changed("users", *watchers(a).toTypedArray()); meJson(a) }
            "PUT findable" -> { val a = me(r); a.findable = r.json.getBoolean("on"); meJson(a) }
            "POST pins" -> pin(me(r).username, r.json.getString("convo"), if (r.json.isNull("id")) null else r.json.getLong("id"))
            else -> throw Refuse(404, "not_found")
        }
    }

    private fun session(a: Account, pub: String?): JSONObject {
        if (a.pubkey == null && pub != null) a.pubkey = pub
        val t = token(); sessions[t] = a.username
        return JSONObject().put("token", t).put("username", a.username).put("display_name", a.displayName)
            .put("pubkey", a.pubkey ?: JSONObject.NULL).put("backup", a.backup ?: JSONObject.NULL)
            .put("has_password", a.passHash != null)
    }

    private fun login(r: Req): JSONObject {
        val u = r.json.getString("username")
        if (tooMany("login:$u")) throw Refuse(429, "rate_limited", 600)
        val a = accounts[u]
        if (a?.passHash == null || a.passHash != hash(r.json.getString("password"), u)) { fail("login:$u"); throw Refuse(401, "bad_login") }
        if (!passwordLogin) throw Refuse(403, "password_login_disabled")
        return session(a, r.json.optString("pubkey").ifEmpty { null })
    }

    private fun smsCode(phone: String): JSONObject {
        if (!Regex("\\+?[0-9]{10,14}").matches(phone)) throw Refuse(400, "bad_phone")
        val times = sentAt.getOrPut(phone) { mutableListOf() }
        times.removeAll { it < now() - 86_400_000 }
        if (times.size >= 5) throw Refuse(429, "rate_limited")
        times.lastOrNull()?.let { if (now() - it < 60_000) throw Refuse(429, "wait", ((60_000 - (now() - it)) / 1000).toInt() + 1) }
        val code = digits(6)
        sms.send(phone, code)
        times.add(now()); codes[phone] = Triple(code, now() + 300_000, 0)
        return JSONObject()
    }

    private fun codeLogin(r: Req): JSONObject {
        val phone = r.json.getString("phone"); val code = r.json.getString("code")
        if (tooMany("code:$phone")) throw Refuse(429, "rate_limited", 600)
        val sent = codes[phone]?.takeIf { it.first == code && it.second > now() }
        val dev = deviceCodes[code]?.takeIf { it.first == phone && it.second > now() }
        if (sent == null && dev == null) { fail("code:$phone"); throw Refuse(401, "bad_code") }
        codes.remove(phone); deviceCodes.remove(code)
        val a = accounts.values.firstOrNull { it.phone == phone }
        if (a == null) {
            val t = token(); tickets[t] = phone to now() + 900_000
            return JSONObject().put("signup", true).put("ticket", t)
        }
        return session(a, r.json.optString("pubkey").ifEmpty { null })
    }

    private fun signup(r: Req): JSONObject {
        val j = r.json
        val (phone, exp) = tickets[j.getString("ticket")] ?: throw Refuse(400, "bad_ticket")
        if (exp < now()) throw Refuse(400, "bad_ticket")
        val u = j.getString("username")
        if (!Regex("[a-z0-9_]{2,20}").matches(u) || u.all { it.isDigit() }) throw Refuse(400, "invalid_username")
        if (u in accounts) throw Refuse(409, "user_exists")
        if (accounts.values.any { it.phone == phone }) throw Refuse(409, "phone_taken")
        signups.removeAll { it < now() - 86_400_000 }
        if (signups.size >= 50) throw Refuse(429, "rate_limited")
        signups.add(now()); tickets.remove(j.getString("ticket"))
        val a = addAccount(u, j.optString("display_name").ifEmpty { u }, null, phone)
        return session(a, j.optString("pubkey").ifEmpty { null })
    }

    private fun deviceCode(a: Account): JSONObject {
        val phone = a.phone ?: throw Refuse(400, "no_phone")
        val code = digits(8)
        deviceCodes[code] = phone to now() + 600_000
        return JSONObject().put("code", code).put("phone", phone).put("expires_in", 600)
    }

    private fun reauthSms(a: Account): JSONObject {
        val phone = a.phone ?: throw Refuse(400, "no_phone")
        val code = digits(6)
        sms.send(phone, code)
        reauth[a.username] = code to now() + 300_000
        return JSONObject()
    }

    /** Sets the identity key and its backup; changing the key needs the account password (or an SMS code). */
    private fun putKeys(a: Account, j: JSONObject): JSONObject {
        val secret = j.optString("password")
        val ok = if (a.passHash != null) hash(secret, a.username) == a.passHash
            else a.pubkey == null || a.pubkey == j.getString("pubkey") || reauth[a.username]?.let { it.first == secret && it.second > now() } == true
        if (!ok) throw Refuse(403, "bad_password")
        a.pubkey = j.getString("pubkey"); a.backup = j.getJSONObject("backup")
        return JSONObject()
    }

    // ── events and the stream
    private fun emit(user: String, cls: Char, key: Long, name: String, data: JSONObject) {
        logs.getOrPut(user) { mutableListOf() }.add(Ev(++evN, cls, key, name, data))
        (this as Object).notifyAll()
    }
    /** Everyone who sees [a]: contacts and the members of a's groups. */
    private fun watchers(a: Account) = (a.contacts + groupsOf(a.username).flatMap { it.members }).toSet() - a.username
    private fun presence(a: Account) {
        if (a.hideLastSeen) return
        val d = JSONObject().put("user", a.username).put("online", a.online).put("last_seen", a.lastSeen)
        watchers(a).forEach { emit(it, 'e', 0, "presence", d) }
    }
    /** Tells [users] to fetch again what [name] lists (users, groups, requests). */
    fun changed(name: String, vararg users: String) = synchronized(this) { users.forEach { emit(it, 'e', 0, name, JSONObject()) } }
    /** Closes every open stream, as a dropped network would. */
    fun dropStreams() = synchronized(this) { streamEpoch++; (this as Object).notifyAll() }
    private var streamEpoch = 0

    /** Text event stream: the backlog after the client's cursors, then live events, a comment line as heartbeat. */
    private fun stream(ex: HttpExchange, bearer: String?, q: Map<String, String>) {
        val device = q["device"] ?: ""
        val (a, backlog, epoch) = synchronized(this) {
            val a = bearer?.let { sessions[it] }?.let { accounts[it] }
            if (a == null) return reply(ex, 401, JSONObject().put("error", "unauthorized").toString().toByteArray(), "application/json")
            val last = q["last_id"]?.toLong() ?: 0; val cseq = q["cseq"]?.toLong() ?: -1; val rseq = q["rseq"]?.toLong() ?: -1
            a.devices[device] = q["visible"] == "true"; presence(a)
            val b = (logs[a.username] ?: mutableListOf()).filter {
                (it.cls == 'm' && it.key > last) || (it.cls == 'r' && it.key > rseq) || (it.cls == 'c' && it.key > cseq) }
            Triple(a, b + pinsOf(a.username) + Ev(evN, 'e', 0, "", JSONObject()), streamEpoch)
        }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        try {
            var sent = backlog.last().n
            var batch = backlog.dropLast(1)
            while (true) {
                for (e in batch) out.write("event: ${e.name}\ndata: ${e.data}\n\n".toByteArray())
                if (batch.isEmpty()) out.write(":\n\n".toByteArray())
                out.flush()
                batch = synchronized(this) {
                    fun fresh() = (logs[a.username] ?: mutableListOf()).filter { it.n > sent }
                    fun ended() = streamEpoch != epoch || bearer !in sessions
                    if (fresh().isEmpty() && !ended()) (this as Object).wait(10_000)  // a drop or revoke while writing is not missed
                    if (ended()) return
                    fresh().also { sent = evN }
                }
            }
        } catch (_: java.io.IOException) {
        } finally {
            synchronized(this) { a.devices.remove(device); if (!a.online) a.lastSeen = now(); presence(a) }
            runCatching { out.close() }; ex.close()
        }
    }

    // ── messages, receipts, typing, signals
    /** Stores a sealed message and hands it to the sender's and the recipients' streams. */
    fun send(from: String, to: String, body: String): JSONObject = synchronized(this) {
        val members = if (to.startsWith("#")) groups[to]?.members?.takeIf { from in it } ?: throw Refuse(403, "not_member")
            else if (to == from || to in accounts[from]!!.contacts) listOf(from, to) else throw Refuse(403, "not_contact")
        val m = JSONObject().put("id", ++msgId).put("from", from).put("to", to).put("ts", now()).put("body", body)
        messages[msgId] = m
        members.toSet().forEach { emit(it, 'm', msgId, "msg", m) }
        JSONObject().put("id", msgId).put("ts", m.getLong("ts"))
    }
    /** [reader] has [convo]'s messages delivered and read up to these ids; the others see it (read hidden by hide-seen). */
    fun ack(reader: String, convo: String, d: Long, r: Long) = synchronized(this) {
        val a = accounts[reader]!!
        val old = receipts[reader to convo] ?: (0L to 0L)
        val v = maxOf(old.first, d) to maxOf(old.second, r)
        if (v == old) return@synchronized
        receipts[reader to convo] = v
        val others = if (convo.startsWith("#")) groups[convo]?.members.orEmpty() - reader else listOf(convo)
        for (o in others) {
            val seen = accounts[o] ?: continue
            emit(o, 'r', ++seen.rseq, "receipt", JSONObject().put("convo", if (convo.startsWith("#")) convo else reader)
                .put("user", reader).put("d", v.first).put("r", if (a.hideSeen) 0 else v.second).put("seq", seen.rseq))
        }
    }
    private fun receiptsOf(me: Account): JSONObject {
        val out = JSONArray()
        fun add(convo: String, user: String, key: Pair<String, String>) = receipts[key]?.let { (d, r) ->
            out.put(JSONObject().put("convo", convo).put("user", user).put("d", d).put("r", if (accounts[user]!!.hideSeen) 0 else r)) }
        me.contacts.forEach { add(it, it, it to me.username) }
        groupsOf(me.username).forEach { g -> (g.members - me.username).forEach { add(g.key, it, it to g.key) } }
        return JSONObject().put("receipts", out).put("rseq", me.rseq)
    }
    fun typing(user: String, convo: String): JSONObject? = synchronized(this) {
        (groups[convo]?.members.orEmpty() - user).forEach { emit(it, 'e', 0, "typing", JSONObject().put("convo", convo).put("user", user)) }
        null
    }
    /** Relays a sealed signal; answers whether the peer is online to get it now. */
    fun signal(from: String, to: String, kind: String, body: String): Boolean = synchronized(this) {
        val peer = accounts[to] ?: throw Refuse(404, "not_found")
        emit(to, 'e', 0, "signal", JSONObject().put("from", from).put("kind", kind).put("body", body))
        peer.devices.isNotEmpty()
    }

    // ── contacts: phone lookup of findable owners (by the last ten digits), requests
    private fun lookup(me: Account, phones: JSONArray): JSONArray {
        val times = lookups.getOrPut(me.username) { mutableListOf() }
        times.removeAll { it < now() - 86_400_000 }
        if (times.size + phones.length() > lookupLimit) throw Refuse(429, "rate_limited")
        repeat(phones.length()) { times.add(now()) }
        fun key(p: String) = p.filter { it.isDigit() || it in '۰'..'۹' }.map { if (it in '۰'..'۹') '0' + (it - '۰') else it }.joinToString("").takeLast(10)
        val asked = (0 until phones.length()).map { phones.getString(it) }
        return JSONArray(asked.mapNotNull { p -> accounts.values.firstOrNull { it.findable && it != me && it.phone != null && key(it.phone!!) == key(p) }?.let { p to it } }
            .map { (p, a) -> JSONObject().put("phone", p).put("username", a.username).put("display_name", a.displayName).put("connected", true) })
    }
    /** request, accept, reject or cancel; a request to someone who already asked me connects at once. */
    fun contact(me: Account, action: String, user: String): String = synchronized(this) {
        val other = accounts[user] ?: throw Refuse(404, "not_found")
        if (other == me) throw Refuse(400, "self")
        val mine = requests.firstOrNull { it.from == me.username && it.to == user }
        val theirs = requests.firstOrNull { it.from == user && it.to == me.username }
        val status = when (action) {
            "request" -> when {
                user in me.contacts -> throw Refuse(409, "already")
                theirs != null -> { requests.remove(theirs); connect(me, other); "connected" }
                mine != null -> throw Refuse(409, "pending")
                else -> { requests.add(Request(me.username, user, now())); "requested" }
            }
            "accept" -> { requests.remove(theirs ?: throw Refuse(404, "not_found")); connect(me, other); "connected" }
            "reject" -> { requests.remove(theirs ?: throw Refuse(404, "not_found")); "rejected" }
            "cancel" -> { requests.remove(mine ?: throw Refuse(404, "not_found")); "cancelled" }
            else -> throw Refuse(400, "bad_action")
        }
        listOf(me.username, user).forEach { emit(it, 'e', 0, "requests", JSONObject()) }
        status
    }
    private fun connect(a: Account, b: Account) { a.contacts += b.username; b.contacts += a.username }

    // ── files: uploads append whole chunks at the offset the server has; downloads whole or from a byte
    private fun uploadState(id: String): JSONObject {
        val part = File(dir, "$id.up"); val size = uploads[id]
        return if (size == null && File(dir, id).exists()) JSONObject().put("offset", File(dir, id).length()).put("done", true).put("file_id", id)
            else JSONObject().put("offset", part.length()).put("done", false).put("file_id", JSONObject.NULL)
    }
    private fun upload(r: Req, id: String): JSONObject {
        me(r)
        if (uploads[id] == null && !File(dir, id).exists()) throw Refuse(404, "not_found")
        if (r.method == "GET") return uploadState(id)
        val part = File(dir, "$id.up")
        if (r.query["offset"]?.toLong() != part.length()) return uploadState(id)   // not where we are: say where
        if (dropChunks > 0) { dropChunks--; r.ex.close(); throw java.io.IOException("dropped") }
        part.appendBytes(r.body)
        if (part.length() > uploads[id]!!) { part.delete(); uploads.remove(id); throw Refuse(413, "too_large") }
        if (part.length() == uploads[id]) { part.renameTo(File(dir, id)); uploads.remove(id) }
        return uploadState(id)
    }
    /** A stored file, whole or from the byte a "Range: bytes=N-" header names. */
    private fun download(ex: HttpExchange, bearer: String?, id: String) {
        val f = File(dir, id)
        if (synchronized(this) { bearer?.let { sessions[it] } } == null) return reply(ex, 401, "{\"error\":\"unauthorized\"}".toByteArray(), "application/json")
        if (id.contains('.') || !f.exists()) return reply(ex, 404, "{\"error\":\"not_found\"}".toByteArray(), "application/json")
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0
        ex.responseHeaders.set("Content-Type", "application/octet-stream")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, f.length() - from)
        ex.responseBody.use { out -> java.io.RandomAccessFile(f, "r").use { raf -> raf.seek(from); val b = ByteArray(65536)
            while (true) { val n = raf.read(b); if (n < 0) break; out.write(b, 0, n) } } }
    }
    /** Stores sealed bytes as a file, as another client's finished upload. */
    fun storeFile(bytes: ByteArray): String = synchronized(this) { token().also { File(dir, it).writeBytes(bytes) } }

    private val turnSecret = ByteArray(32).also { rnd.nextBytes(it) }
    /** TURN credentials as the TURN REST scheme makes them: "expiry:user" and its HMAC-SHA1 under the
     *  secret the TURN server shares; good for a day. */
    private fun turn(user: String): JSONObject {
        val exp = now() / 1000 + 86_400
        val name = "$exp:$user"
        val mac = javax.crypto.Mac.getInstance("HmacSHA1").apply { init(javax.crypto.spec.SecretKeySpec(turnSecret, "HmacSHA1")) }
        return JSONObject().put("urls", JSONArray(listOf("turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp")))
            .put("user", name).put("cred", java.util.Base64.getEncoder().encodeToString(mac.doFinal(name.toByteArray())))
            .put("expires", exp)
    }

    // ── message actions: edit (sender, 48 hours, history for the sender), delete, react, pin
    /** Who is in [convo] as [user] sees it: a group's members, or the two of them. */
    private fun people(user: String, convo: String) = if (convo.startsWith("#")) groups[convo]?.members.orEmpty() else listOf(user, convo)
    private fun members(m: JSONObject) = people(m.getString("from"), m.getString("to")).toSet()
    /** A change to a message, to every member: class c, keyed by each one's change sequence. */
    private fun change(m: JSONObject, name: String, data: JSONObject) = members(m).forEach { u ->
        val a = accounts[u] ?: return@forEach
        emit(u, 'c', ++a.cseq, name, JSONObject(data.toString()).put("id", m.getLong("id")).put("from", m.getString("from"))
            .put("to", m.getString("to")).put("seq", a.cseq))
    }
    private fun action(r: Req, me: Account, id: Long): Any? = when ("${r.method} ${r.parts.drop(2).joinToString("/")}") {
        "PUT " -> JSONObject().put("edited", edit(me.username, id, r.json.getString("body"), r.json.getString("history")))
        "GET history" -> JSONArray(own(me.username, id).let { history[id].orEmpty() })
        "DELETE " -> delete(me.username, id)
        "POST react" -> react(me.username, id, if (r.json.isNull("emoji")) null else r.json.getString("emoji"))
        else -> throw Refuse(404, "not_found")
    }
    private fun member(user: String, id: Long) = (messages[id] ?: throw Refuse(404, "gone")).also { if (user !in members(it)) throw Refuse(403, "not_member") }
    private fun own(user: String, id: Long) = member(user, id).also { if (it.getString("from") != user) throw Refuse(403, "not_sender") }
    fun edit(user: String, id: Long, body: String, hist: String): Long = synchronized(this) {
        val m = own(user, id)
        if (now() - m.getLong("ts") > 48 * 3_600_000L) throw Refuse(403, "edit_window_passed")
        history.getOrPut(id) { mutableListOf() }.add(JSONObject().put("body", hist).put("ts", now()))
        m.put("body", body).put("edited", now())
        change(m, "edit", JSONObject().put("body", body).put("edited", now()))
        m.getLong("edited")
    }
    fun delete(user: String, id: Long): Any? = synchronized(this) { val m = own(user, id); messages.remove(id); change(m, "delete", JSONObject()); null }
    fun react(user: String, id: Long, emoji: String?): Any? = synchronized(this) {
        change(member(user, id), "react", JSONObject().put("user", user).put("emoji", emoji ?: JSONObject.NULL)); null
    }
    private fun pinKey(user: String, convo: String) = if (convo.startsWith("#")) convo else listOf(user, convo).sorted().joinToString("|")
    private fun pinEvent(u: String, key: String) = JSONObject().put("convo", if (key.startsWith("#")) key else key.split('|').first { it != u })
        .put("id", pins[key] ?: JSONObject.NULL)
    /** Pins (or with null unpins) one message per conversation, for every member. */
    fun pin(user: String, convo: String, id: Long?): Any? = synchronized(this) {
        if (id != null && messages[id] == null) throw Refuse(404, "gone")
        val key = pinKey(user, convo)
        if (id == null) pins.remove(key) else pins[key] = id
        people(user, convo).forEach { emit(it, 'e', 0, "pin", pinEvent(it, key)) }
        null
    }
    /** The pins of [user]'s conversations, sent again on every connect. */
    private fun pinsOf(user: String) = pins.keys.filter { if (it.startsWith("#")) user in groups[it]?.members.orEmpty() else user in it.split('|') }
        .map { Ev(0, 'e', 0, "pin", pinEvent(user, it)) }

    private fun meJson(a: Account) = JSONObject().put("username", a.username).put("display_name", a.displayName)
        .put("phone", a.phone ?: JSONObject.NULL).put("has_password", a.passHash != null).put("bio", a.bio)
        .put("pubkey", a.pubkey ?: JSONObject.NULL).put("backup", a.backup ?: JSONObject.NULL)
        .put("hide_seen", a.hideSeen).put("hide_last_seen", a.hideLastSeen).put("findable", a.findable)

    fun groupsOf(user: String) = groups.values.filter { user in it.members }
    fun addGroup(key: String, name: String, members: List<String>) = synchronized(this) { groups[key] = Group(key, name, members.toMutableList()) }

    /** Me, my contacts and the members of my groups, as each of them lets me see them. */
    private fun users(me: Account): JSONArray {
        val names = linkedSetOf(me.username) + me.contacts + groupsOf(me.username).flatMap { it.members }
        return JSONArray(names.mapNotNull { accounts[it] }.map { u ->
            val hidden = u.hideLastSeen && u != me
            JSONObject().put("username", u.username).put("pubkey", u.pubkey ?: JSONObject.NULL)
                .put("online", u.online && !hidden).put("display_name", u.displayName).put("avatar_ver", u.avatarVer)
                .put("dm", u == me || u.username in me.contacts).put("bio", u.bio)
                .put("last_seen", if (hidden || u.lastSeen == 0L) JSONObject.NULL else u.lastSeen)
                .put("hidden", hidden).put("recently", hidden && now() - u.lastSeen < 3 * 86_400_000L)
        })
    }

    private fun requestsJson(me: Account): JSONObject {
        fun row(user: String, r: Request) = JSONObject().put("username", user)
            .put("display_name", accounts[user]?.displayName ?: JSONObject.NULL).put("status", "pending").put("ts", r.ts)
        return JSONObject().put("incoming", JSONArray(requests.filter { it.to == me.username }.map { row(it.from, it) }))
            .put("outgoing", JSONArray(requests.filter { it.from == me.username }.map { row(it.to, it) }))
    }
}

fun main(args: Array<String>) {
    val s = ChatServer(args.getOrNull(0)?.toInt() ?: 8443).start()
    println("chat server stand-in on https://127.0.0.1:${s.port}")
}
