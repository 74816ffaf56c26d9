package com.valrinix.app

/**
 * Local app lock. The PIN is never stored — only a salted hash.
 */
object AppLock {
    private val p get() = Engine.prefs

    /** Consecutive wrong-PIN attempts. */
    private var fails = 0               // in-memory only
    private var blockedUntil = 0L        // SystemClock.elapsedRealtime() ms

    val enabled: Boolean get() = p.getString("lock_hash", null) != null

    /** Lock after this long in background. 0 = immediately. */
    var timeoutMs: Long
        get() = p.getLong("lock_after", 60_000L)
        set(v) { p.edit().putLong("lock_after", v).apply() }

    var useBiometric: Boolean
        get() = p.getBoolean("lock_bio", true)
        set(v) { p.edit().putBoolean("lock_bio", v).apply() }

    private fun hash(pin: String, salt: String): String =
        java.security.MessageDigest.getInstance("SHA-256")
            .digest("$salt:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun setPin(pin: String) {
        val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        // The salt and hash are written in one edit, so check() never sees a salt paired with an
        // older hash.
        p.edit().putString("lock_salt", salt)
            .putString("lock_hash", hash(pin, salt)).apply()
    }

    fun disable() {
        p.edit().remove("lock_hash").remove("lock_salt").apply()
        // Turning the lock off also releases a current lock, so the UI is not left waiting for a
        // PIN that no longer exists.
        locked.value = false
    }

    fun check(pin: String): Boolean {
        // With no salt stored, no PIN is set and every check fails.
        val salt = p.getString("lock_salt", null) ?: return false
        // Constant-time comparison of the stored hash.
        return java.security.MessageDigest.isEqual(
            hash(pin, salt).toByteArray(), (p.getString("lock_hash", "") ?: "").toByteArray())
    }

    /** Remaining wait in milliseconds before attempts are checked again,
     *  after too many recent wrong PINs; 0 when not blocked. */
    fun waitMs(): Long = (blockedUntil - android.os.SystemClock.elapsedRealtime()).coerceAtLeast(0)

    /** Try a PIN. Returns true on success. After 5 wrong PINs in a row,
     *  refuse further attempts for 30s; the counter resets on success. */
    fun tryUnlock(pin: String): Boolean {
        // While blocked the PIN is not even hashed, so a correct PIN also fails until waitMs()
        // reaches 0.
        if (waitMs() > 0) return false
        return if (check(pin)) { fails = 0; locked.value = false; true } else {
            fails++
            if (fails >= 5) { fails = 0; blockedUntil = android.os.SystemClock.elapsedRealtime() + 30_000 }
            false
        }
    }

    val locked = kotlinx.coroutines.flow.MutableStateFlow(false)
    private var backgroundAt = 0L

    fun onAppStart() {
        if (!enabled) return
        // backgroundAt is 0 before any stop in this process, so a fresh start with a PIN set
        // always locks. With the default 60000 ms timeout, returning after 59 s stays unlocked.
        if (backgroundAt == 0L || android.os.SystemClock.elapsedRealtime() - backgroundAt >= timeoutMs)
            locked.value = true
    }
    fun onAppStop() { backgroundAt = android.os.SystemClock.elapsedRealtime() }

    /** Biometric availability (API 29+). */
    fun biometricAvailable(ctx: android.content.Context): Boolean {
        if (android.os.Build.VERSION.SDK_INT < 29) return false
        val bm = ctx.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        return bm?.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
    }

    /** Offer biometric as an alternative to the PIN. The OS signals
     *  success into us; the PIN remains the fallback. */
    fun askBiometric(act: android.app.Activity) {
        if (android.os.Build.VERSION.SDK_INT < 29) return
        val exec = act.mainExecutor
        android.hardware.biometrics.BiometricPrompt.Builder(act)
            .setTitle("باز کردن قفل سپن")
            .setNegativeButton("استفاده از رمز", exec) { _, _ -> }
            .build()
            .authenticate(android.os.CancellationSignal(), exec,
                object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(r: android.hardware.biometrics.BiometricPrompt.AuthenticationResult) {
                        fails = 0; locked.value = false
                    }
                })
    }
}
