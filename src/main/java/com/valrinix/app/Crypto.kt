package com.valrinix.app

import org.json.JSONObject

/** End-to-end cryptography: identity keys, sealed messages, file frames, key backups. */
object Crypto {
    fun generateIdentity(): Identity = TODO("#3")
    fun encryptFor(id: Identity, sender: String, convo: String, recipients: Map<String, String>, plain: ByteArray): String = TODO("#3")
    fun decryptFrom(id: Identity, me: String, sender: String, convo: String, senderPub: String?, wire: String): ByteArray = TODO("#3")
    fun importBackup(blob: JSONObject, user: String, secret: String): Identity = TODO("#3")
    fun newFileKey(): String = TODO("#3")
    fun isChunked(fk: String): Boolean = TODO("#3")
    fun openFile(key: ByteArray, data: ByteArray): ByteArray = TODO("#3")
    fun unb64(s: String): ByteArray = TODO("#3")
    fun cipherSize(size: Long): Long = TODO("#3")
    fun chunkCount(size: Long): Int = TODO("#3")
    fun openChunk(fk: String, index: Int, last: Boolean, buf: ByteArray, len: Int): ByteArray = TODO("#3")
}
