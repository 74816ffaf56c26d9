package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** Generate a fresh key and upload its backup under [keyPass] and
 *  [accountPass]; null on success, else a human error. */
internal class EngineNewKeyClosure(
    private val keyPass: String,
    private val accountPass: String,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // The key is kept only after its backup uploaded, so a failure leaves the old identity
        // untouched.
        val fresh = Crypto.generateIdentity()
        try {
            // The backup is uploaded under both passwords.
            Engine.uploadBackup(fresh, keyPass, accountPass)
        } catch (e: Exception) {
            // The fresh key is dropped, and the error text comes from keyErr.
            return Engine.keyErr(e)
        }
        Engine.keyDone(fresh)
        return null
    }
}
