/*
 * Keeps app settings in the preferences store returned by Engine.prefs, and mirrors some of them
 * in state flows that the UI can observe. Theme and text size each have their own flow, which
 * holds a default until load() copies in the stored values. Every other setter writes its key with
 * apply() and then increments notifTick or chatTick, which tells observers to read the values
 * again. The notification helpers combine the per-type switches with per-conversation mute times,
 * and messageChannel maps the sound and vibrate flags to one of four channel ids.
 */
package com.valrinix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import kotlinx.coroutines.flow.MutableStateFlow

object Prefs {

    /**
     * A getter, so Engine.prefs is read again on each access and nothing is captured when the
     * object is first initialized.
     */
    private val p get() = Engine.prefs

    val theme = MutableStateFlow(THEME_SYSTEM)
    val textSize = MutableStateFlow(16)            // اسپ؛ ۱۴ تا ۲۰
    /**
     * The sizes offered for selection. setTextSize itself accepts any Int.
     */
    val textSizes = listOf(14, 16, 18, 20)
    fun load() { theme.value = p.getInt("theme", THEME_SYSTEM); textSize.value = p.getInt("text_size", 16) }
    /**
     * The stored value is written first and then pushed into the flow, so a later load() returns
     * what observers already saw.
     */
    fun setTheme(v: Int) { p.edit().putInt("theme", v).apply(); theme.value = v }
    fun setTextSize(v: Int) { p.edit().putInt("text_size", v).apply(); textSize.value = v }

    // ── اعلان‌ها
    var notifyPrivate: Boolean
        get() = p.getBoolean("notif_dm", true)
        set(v) { p.edit().putBoolean("notif_dm", v).apply(); notifTick.value++ }
    var notifyGroups: Boolean
        get() = p.getBoolean("notif_group", true)
        set(v) { p.edit().putBoolean("notif_group", v).apply(); notifTick.value++ }
    var sound: Boolean
        get() = p.getBoolean("notif_sound", true)
        set(v) { p.edit().putBoolean("notif_sound", v).apply(); notifTick.value++ }   // کانال عوض می‌شود
    var vibrate: Boolean
        get() = p.getBoolean("notif_vibrate", true)
        set(v) { p.edit().putBoolean("notif_vibrate", v).apply(); notifTick.value++ }

    /**
     * Only changes to this counter matter, not its value. The notification, mute and autoDownload
     * setters all bump it.
     */
    val notifTick = MutableStateFlow(0)   // رفرش UI

    fun shouldNotify(convo: String, group: Boolean): Boolean {
        // The group flag picks which switch applies. For example, group=true with notifyGroups off
        // returns false, and the mute time is never checked.
        if (if (group) !notifyGroups else !notifyPrivate) return false
        return !isMuted(convo)
    }

    // برای هر ترکیب صدا و لرزش یک کانال اعلان جدا
    fun messageChannel(ctx: Context): String {
        // Each of the four flag combinations gets its own id. For example, sound on and vibrate
        // off gives "msgs_sound".
        val id = when {
            sound && vibrate -> "msgs"
            sound -> "msgs_sound"
            vibrate -> "msgs_vibrate"
            else -> "msgs_quiet"
        }
        // The "msgs" id is returned as is. Only the three variant channels are created here.
        if (id != "msgs") {
            val nm = ctx.getSystemService(NotificationManager::class.java)
            // A channel is created only the first time its id is missing. Because each id stands
            // for exactly one flag combination, the settings written below always match that id.
            if (nm.getNotificationChannel(id) == null) {
                val ch = NotificationChannel(id,
                    "پیام‌ها" + when (id) {
                        "msgs_sound" -> " (بدون لرزش)"
                        "msgs_vibrate" -> " (بی‌صدا)"
                        else -> " (بی‌صدا و بدون لرزش)" }, NotificationManager.IMPORTANCE_HIGH)
                if (sound) ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                else ch.setSound(null, null)
                // When vibration is off, a single zero-length pattern is also set alongside
                // disabling it.
                ch.enableVibration(vibrate); if (!vibrate) ch.vibrationPattern = longArrayOf(0)
                nm.createNotificationChannel(ch)
            }
        }
        return id
    }

    // ── سکوت هر گفتگو
    fun mutedUntil(convo: String): Long = p.getLong("mute_$convo", 0)
    /**
     * A missing key reads as 0, which is always in the past. So a conversation that was never
     * muted, or was cleared by unmute, reads as not muted.
     */
    fun isMuted(convo: String) = mutedUntil(convo) > System.currentTimeMillis()
    fun mute(convo: String, forMs: Long?) {
        // A null duration stores MUTE_FOREVER (Long.MAX_VALUE), which no clock value reaches; a
        // finite duration near that size would overflow and end up negative.
        val until = if (forMs == null) MUTE_FOREVER else System.currentTimeMillis() + forMs
        p.edit().putLong("mute_$convo", until).apply(); notifTick.value++
    }
    fun unmute(convo: String) { p.edit().remove("mute_$convo").apply(); notifTick.value++ }

    const val THEME_SYSTEM = 0; const val THEME_LIGHT = 1; const val THEME_DARK = 2
    const val MUTE_FOREVER = Long.MAX_VALUE   // علامت «تا همیشه»
    // ── دانلود خودکار رسانه بر اساس نوع شبکه
    const val AUTO_ALWAYS = 0; const val AUTO_WIFI = 1; const val AUTO_NEVER = 2
    /**
     * This setter bumps notifTick, not chatTick.
     */
    var autoDownload: Int
        get() = p.getInt("auto_dl", AUTO_ALWAYS)
        set(v) { p.edit().putInt("auto_dl", v).apply(); notifTick.value++ }

    /**
     * AUTO_ALWAYS, and any stored value other than the two handled cases, falls through to true.
     */
    fun autoDownloadAllowed(ctx: android.content.Context): Boolean = when (autoDownload) {
        AUTO_NEVER -> false
        AUTO_WIFI -> {
            val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java)
            // If there are no capabilities for the active network, downloads are not allowed in
            // Wi-Fi mode.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Ethernet counts the same as Wi-Fi here.
            caps != null && (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
        }
        else -> true
    }

    // ── پین گفتگو، حد پین، و پیش‌نویس
    const val MAX_PINNED = 5
    /**
     * The pins are stored as one newline-joined string. An empty value splits to [""], which the
     * filter removes, so "a\nb" gives [a, b] and nothing gives [].
     */
    fun pinnedChats(): List<String> = (p.getString("pinned_chats", "") ?: "")
        .split('\n').filter { it.isNotEmpty() }
    /**
     * Returns false only when adding a new pin while MAX_PINNED are already set, and in that case
     * nothing is written. Unpinning always succeeds.
     */
    fun togglePinned(convo: String): Boolean {
        val list = pinnedChats()
        // Removal drops the first matching entry. A new pin goes to the end of the list.
        val next = if (convo in list) list - convo else {
            if (list.size >= MAX_PINNED) return false
            list + convo
        }
        p.edit().putString("pinned_chats", next.joinToString("\n")).apply()
        chatTick.value++
        return true
    }
    fun draft(convo: String): String = p.getString("draft_$convo", "") ?: ""
    fun setDraft(convo: String, text: String) {
        // Skips the write and the tick when the text is unchanged, or when it is blank and no
        // draft is stored. For example, "  " with no draft returns here.
        if (draft(convo) == text || (text.isBlank() && draft(convo).isEmpty())) return
        val e = p.edit()
        // Blank text removes the key rather than storing whitespace, so draft() returns "" again.
        if (text.isBlank()) e.remove("draft_$convo") else e.putString("draft_$convo", text)
        e.apply(); chatTick.value++
    }
    /**
     * Bumped by pin and draft changes.
     */
    val chatTick = MutableStateFlow(0)
    fun clearChatPrefs() {
        val e = p.edit()
        // Every key starting with draft_ and the pin list are removed in a single edit. Mute times
        // and other settings stay.
        p.all.keys.filter { it.startsWith("draft_") }.forEach { e.remove(it) }
        e.remove("pinned_chats").apply()
        chatTick.value++
    }

    // ── حجم بازگشتی یک پوشه
    fun dirSize(f: java.io.File): Long =
        if (f.isDirectory) f.listFiles()?.sumOf { dirSize(it) } ?: 0L else f.length()
}
