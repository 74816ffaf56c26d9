package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

// ─── Identity key backup ─────────────────────────────────────────────────────

internal class EngineRestoreKeyClosure(private val secret: String) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        val blob = Engine.keyBackup ?: return "پشتیبانی از کلید روی سرور نیست"
        // A failed import returns a message that depends on the backup format, and keyDone is
        // never reached.
        val id = try {
            Crypto.importBackup(blob, Engine.me, secret)
        } catch (e: Exception) {
            // A missing "v" counts as version 1, whose password is the account's earlier login
            // password.
            return if (blob.optInt("v", 1) == 1) "رمز درست نیست (برای این حساب رمز ورود قبلی را بزنید)" else "رمز کلید درست نیست"
        }
        Engine.keyDone(id)
        // Anything but a v2 backup requires setting a key password.
        if (blob.optInt("v", 1) != 2) {
            Engine.keyStep.value = KeyStep.SET_PASSWORD
            Engine.keyBackedUp.value = false
        }
        return null
    }
}
