package com.valrinix.app

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * End-to-end cryptography, JDK only. A message is sealed once with a random AES-256-GCM key, and
 * that key is wrapped for each recipient under ECDH(P-256) of the sender's and the recipient's
 * keys. Files are sealed in frames of [FRAME] bytes; key backups under a PBKDF2 password key.
 */
object Crypto {
    /**
     * Plaintext bytes per file frame, which is 1 MiB.
     */
    const val FRAME = 1_048_576
    /**
     * The GCM tag length in bytes. GCMParameterSpec takes it in bits, hence TAG * 8 = 128.
     */
    private const val TAG = 16
    private const val CHUNKED = "c1:"
    private val rnd = SecureRandom()

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s)
    private fun random(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }

    // ── identity
    fun generateIdentity(): Identity {
        // A fresh P-256 key pair. The public key is stored as its X.509 encoding in Base64.
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        return Identity(kp.private, b64(kp.public.encoded))
    }
    fun privateB64(id: Identity): String = b64(id.priv.encoded)
    fun identityOf(privB64: String, pubB64: String) =
        Identity(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(unb64(privB64))), pubB64)
    private fun publicKey(b64: String): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(b64)))

    /** Key that wraps message keys between two parties; both sides derive the same one. */
    private fun wrapKey(priv: PrivateKey, peerPub: String, sender: String, recipient: String, convo: String): ByteArray {
        val secret = KeyAgreement.getInstance("ECDH").apply { init(priv); doPhase(publicKey(peerPub), true) }.generateSecret()
        // The label order is sender, then recipient, then conversation. The opening side must pass
        // the same sender and itself as recipient, or the derived key differs and the unwrap
        // throws.
        return MessageDigest.getInstance("SHA-256").digest(secret + "wrap|$sender|$recipient|$convo".toByteArray())
    }

    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, data: ByteArray, aad: ByteArray?, off: Int, len: Int): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG * 8, iv))
            if (aad != null) updateAAD(aad)
            // On seal the 16-byte tag is appended to the output. On open a tag mismatch throws
            // instead of returning data.
            doFinal(data, off, len)
        }
    private fun seal(key: ByteArray, iv: ByteArray, plain: ByteArray, aad: ByteArray? = null, off: Int = 0, len: Int = plain.size) =
        gcm(Cipher.ENCRYPT_MODE, key, iv, plain, aad, off, len)
    private fun open(key: ByteArray, iv: ByteArray, sealed: ByteArray, aad: ByteArray? = null, off: Int = 0, len: Int = sealed.size) =
        gcm(Cipher.DECRYPT_MODE, key, iv, sealed, aad, off, len)

    // ── messages: {"spk": sender's key, "iv", "ct", "keys": {user: iv‖wrapped key}}
    fun encryptFor(id: Identity, sender: String, convo: String, recipients: Map<String, String>, plain: ByteArray): String {
        // A 32-byte content key and a 12-byte nonce, both new for every message.
        val key = random(32); val iv = random(12)
        val keys = JSONObject()
        for ((user, pub) in recipients) {
            val wiv = random(12)
            // Each entry is a 12-byte nonce followed by the sealed key. For example, 32 key bytes
            // plus a 16-byte tag gives 60 bytes before Base64.
            keys.put(user, b64(wiv + seal(wrapKey(id.priv, pub, sender, user, convo), wiv, key)))
        }
        return JSONObject().put("spk", id.pubB64).put("iv", b64(iv))
            .put("ct", b64(seal(key, iv, plain, "$sender|$convo".toByteArray()))).put("keys", keys).toString()
    }

    /** The sender's public key that a sealed message names. */
    fun senderKeyOf(wire: String): String = JSONObject(wire).getString("spk")

    /** Opens a message sealed by [sender] in [convo]; [senderPub] null takes the key the message names. */
    fun decryptFrom(id: Identity, me: String, sender: String, convo: String, senderPub: String?, wire: String): ByteArray {
        val o = JSONObject(wire)
        // getString throws when this user has no entry in the key map.
        val w = unb64(o.getJSONObject("keys").getString(me))
        val kk = wrapKey(id.priv, senderPub ?: o.getString("spk"), sender, me, convo)
        // The first 12 bytes are the wrap nonce and the rest is the sealed key.
        val key = open(kk, w.copyOfRange(0, 12), w, off = 12, len = w.size - 12)
        return open(key, unb64(o.getString("iv")), unb64(o.getString("ct")), "$sender|$convo".toByteArray())
    }

    // ── files: "c1:" + key for framed files; a bare key for files sealed whole (iv ‖ ciphertext)
    fun newFileKey(): String = CHUNKED + b64(random(32))
    fun isChunked(fk: String) = fk.startsWith(CHUNKED)
    private fun keyOf(fk: String) = unb64(fk.removePrefix(CHUNKED))
    fun openFile(key: ByteArray, data: ByteArray): ByteArray = open(key, data.copyOfRange(0, 12), data, off = 12, len = data.size - 12)
    /**
     * An empty file still counts as one frame. For example, 2,500,000 bytes gives 3 frames.
     */
    fun chunkCount(size: Long): Int = maxOf(1L, (size + FRAME - 1) / FRAME).toInt()
    /**
     * Each frame adds one 16-byte tag. For example, 2,500,000 bytes becomes 2,500,048.
     */
    fun cipherSize(size: Long): Long = size + chunkCount(size).toLong() * TAG
    /** Frame nonce: the index, and a flag on the last frame so that a cut file does not open. */
    private fun frameIv(index: Int, last: Boolean) =
        java.nio.ByteBuffer.allocate(12).putLong(index.toLong()).putInt(if (last) 1 else 0).array()
    fun sealChunk(fk: String, index: Int, last: Boolean, buf: ByteArray, len: Int): ByteArray =
        seal(keyOf(fk), frameIv(index, last), buf, len = len)
    fun openChunk(fk: String, index: Int, last: Boolean, buf: ByteArray, len: Int): ByteArray =
        open(keyOf(fk), frameIv(index, last), buf, len = len)

    // ── key backups: the private key sealed under PBKDF2(password); v1 under the account password, v2 under a key password
    private fun passKey(pass: String, salt: ByteArray, iter: Int) = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(pass.toCharArray(), salt, iter, 256)).encoded

    fun exportBackup(id: Identity, user: String, keyPass: String): JSONObject {
        // New backups use 120,000 iterations. Import falls back to 10,000 when "iter" is absent.
        val salt = random(16); val iv = random(12); val iter = 120_000
        return JSONObject().put("v", 2).put("pub", id.pubB64).put("salt", b64(salt)).put("iter", iter).put("iv", b64(iv))
            .put("ct", b64(seal(passKey(keyPass, salt, iter), iv, id.priv.encoded, user.toByteArray())))
    }

    /** Opens a v1 or v2 backup; a wrong secret throws. */
    fun importBackup(blob: JSONObject, user: String, secret: String): Identity {
        val key = passKey(secret, unb64(blob.getString("salt")), blob.optInt("iter", 10_000))
        // When "v" is missing the blob is treated as v1 and opened with no authenticated data.
        val priv = open(key, unb64(blob.getString("iv")), unb64(blob.getString("ct")), if (blob.optInt("v", 1) == 2) user.toByteArray() else null)
        return identityOf(b64(priv), blob.getString("pub"))
    }
}
