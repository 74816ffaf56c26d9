package com.valrinix.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.cancelChildren
import org.json.JSONObject
import org.junit.rules.ExternalResource
import server.ChatServer

/** Starts the server stand-in for one test and points the app at it. */
class ServerRule : ExternalResource() {
    lateinit var server: ChatServer
    override fun before() {
        AppLock.locked.value = false                        // in memory, like a process that starts anew
        server = ChatServer().start()
        // The app takes the server address from this property.
        System.setProperty("valrinix.server", "127.0.0.1:${server.port}")
    }
    /** Ends this test's loops first: one still running would reach the next test's server with this test's token. */
    override fun after() {
        // connected is reset so the next test's wait for a connection cannot pass at once.
        Engine.scope.coroutineContext.cancelChildren(); server.stop(); Engine.connected.value = false
    }
}

fun ComposeContentTestRule.waitText(text: String, ms: Long = 15_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
fun ComposeContentTestRule.type(label: String, value: String) {
    waitUntil(15_000) { onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
    onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
}
fun ComposeContentTestRule.click(text: String) {
    val n = onNode(hasClickAction() and hasText(text))
    runCatching { n.performScrollTo() }                   // below the screen's edge in a scrolling column
    n.performClick()
}
/** Answers the activity's pending "pick content" request with [file]. */
fun ComposeContentTestRule.pick(activity: android.app.Activity, file: java.io.File) {
    val sa = org.robolectric.Shadows.shadowOf(activity)
    // FileProvider caches its roots statically: an earlier test's data folder would linger
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    // Other started activities are skipped. first() throws if no GET_CONTENT request was made.
    val req = generateSequence { sa.nextStartedActivityForResult }.first { it.intent.action == android.content.Intent.ACTION_GET_CONTENT }
    // getUriForFile throws unless a FileProvider with this authority is declared.
    sa.receiveResult(req.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(
        androidx.core.content.FileProvider.getUriForFile(activity, "com.valrinix.app.fileprovider", file)))
}

/** The first text on screen that matches [re]. */
fun ComposeContentTestRule.textMatching(re: Regex): String = onAllNodes(SemanticsMatcher("matches $re") { n ->
    n.config.getOrNull(SemanticsProperties.Text)?.any { re.matches(it.text) } == true
}).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first { re.matches(it.text) }.text

/** A key backup as the app's first version wrote it: the private key under the account password. */
fun v1Backup(id: Identity, pass: String): JSONObject {
    // Salt and IV are fixed, so the same identity and password always give the same backup.
    val salt = ByteArray(16); val iv = ByteArray(12)
    val key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(javax.crypto.spec.PBEKeySpec(pass.toCharArray(), salt, 10_000, 256)).encoded
    val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
    c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, iv))
    return JSONObject().put("v", 1).put("pub", id.pubB64).put("salt", Crypto.b64(salt)).put("iv", Crypto.b64(iv))
        .put("ct", Crypto.b64(c.doFinal(id.priv.encoded)))
}

/** Signs the app in as [user], whose key on the server is this device's. */
fun signIn(server: ChatServer, user: String = "me", vararg contacts: Peer) {
    val a = server.addAccount(user, "من", "pw", null)
    // The server's key and backup are this device's own, so sign-in finds a matching key. The
    // backup password is "kp".
    a.pubkey = Engine.identity!!.pubB64; a.backup = Crypto.exportBackup(Engine.identity!!, user, "kp")
    // Contacts are added on both sides.
    contacts.forEach { a.contacts += it.name; server.accounts[it.name]!!.contacts += user }
    // login returns null on success and an error message otherwise.
    kotlinx.coroutines.runBlocking { org.junit.Assert.assertNull(Engine.login(user, "pw")) }
}

/** A second account played through the server stand-in, with its own identity key. */
class Peer(private val server: ChatServer, val name: String) {
    val id = Crypto.generateIdentity()
    init { server.addAccount(name, name.uppercase(), "pw", null).pubkey = id.pubB64 }

    /**
     * A direct chat has two members, the recipient and this peer. A group takes its list from the
     * server.
     */
    private fun members(to: String) = server.groups[to]?.members ?: listOf(to, name)
    /**
     * [key] lets a test seal with an identity other than this peer's own.
     */
    fun seal(to: String, plain: JSONObject, key: Identity = id) =
        Crypto.encryptFor(key, name, to, members(to).associateWith { server.accounts[it]!!.pubkey!! }, plain.toString().toByteArray())
    fun send(to: String, plain: JSONObject): Long = server.send(name, to, seal(to, plain)).getLong("id")
    fun send(to: String, text: String) = send(to, JSONObject().put("t", "text").put("x", text))
    /** Every message this peer can open: (sender, plain). */
    fun inbox(): List<Pair<String, JSONObject>> = synchronized(server) { server.messages.values.toList() }.mapNotNull { m ->
        runCatching { m.getString("from") to JSONObject(String(Crypto.decryptFrom(id, name, m.getString("from"), m.getString("to"), null, m.getString("body")))) }.getOrNull()
    }
    fun texts() = inbox().map { it.second.optString("x") }
    /** Sends [bytes] as a file message of [type], sealed in frames and stored as an upload would be. */
    fun sendFile(to: String, type: String, bytes: ByteArray, extra: JSONObject = JSONObject()): Long {
        val fk = Crypto.newFileKey()
        return send(to, extra.put("t", type).put("x", "").put("f", server.storeFile(sealFile(fk, bytes))).put("fn", "f.bin")
            .put("sz", bytes.size.toLong()).put("fk", fk))
    }
    /** Opens the file a message names, as stored on the server. */
    fun fileOf(p: JSONObject): ByteArray = openFile(p.getString("fk"), java.io.File(server.dir, p.getString("f")).readBytes(), p.getLong("sz"))
    /** Sends the app ("me") a sealed call signal. */
    fun signal(kind: String, plain: JSONObject) { server.signal(name, "me", kind, seal("me", plain)) }
    /** The call signals sent to this peer, opened: (kind, plain). */
    fun signals(): List<Pair<String, JSONObject>> = synchronized(server) { server.logs[name].orEmpty().filter { it.name == "signal" }.map { it.data } }
        .map { it.getString("kind") to JSONObject(String(Crypto.decryptFrom(id, name, it.getString("from"), name, null, it.getString("body")))) }
}

fun sealFile(fk: String, bytes: ByteArray): ByteArray {
    val n = Crypto.chunkCount(bytes.size.toLong())
    return (0 until n).fold(ByteArray(0)) { acc, i ->
        val len = minOf(Crypto.FRAME, bytes.size - i * Crypto.FRAME)
        acc + Crypto.sealChunk(fk, i, i == n - 1, bytes.copyOfRange(i * Crypto.FRAME, i * Crypto.FRAME + len), len)
    }
}
fun openFile(fk: String, sealed: ByteArray, size: Long): ByteArray {
    // Each sealed frame is FRAME plus 16 bytes.
    val n = Crypto.chunkCount(size); val f = Crypto.FRAME + 16
    return (0 until n).fold(ByteArray(0)) { acc, i ->
        val frame = sealed.copyOfRange(i * f, minOf(sealed.size, (i + 1) * f))
        acc + Crypto.openChunk(fk, i, i == n - 1, frame, frame.size)
    }
}

/** Waits for [c] on the main thread, letting the main looper run. */
fun waitFor(ms: Long = 10_000, c: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!c()) {
        // check throws IllegalStateException once the time is up.
        check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
        // idle runs the work queued on the main looper. The sleep lets other threads move on.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20)
    }
}
