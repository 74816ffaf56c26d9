/*
 * Stateless display helpers: clock times, dates, a Persian-calendar full date, byte sizes,
 * durations, last-seen text, name colors and message previews. It also has content-resolver
 * lookups of a Uri's display name and size. lastSeen builds on dayKey, time and day, and preview
 * uses dur.
 */
package com.valrinix.app

import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object U {
    fun time(ts: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
    /** تاریخ شمسی + زمان، مثل «۲۱ تیر ۱۴۰۵، ۱۴:۰۵» */
    fun fullDate(ts: Long) = android.icu.text.SimpleDateFormat(
        "d MMMM yyyy، HH:mm",
        android.icu.util.ULocale("fa_IR@calendar=persian")).format(Date(ts))
    fun day(ts: Long) = SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(ts))
    /**
     * Encodes the local calendar day as year*1000 + day-of-year, for example day 45 of 2024
     * becomes 2024045. Day-of-year stays below 1000, so no two days share a key.
     */
    fun dayKey(ts: Long): Long { val c = Calendar.getInstance(); c.timeInMillis = ts; return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR) }

    /**
     * Uses binary thresholds, so 1536 gives "1.5 KB". Formatting follows the default locale.
     */
    fun size(b: Long): String = when { b < 1024 -> "$b B"; b < 1024 * 1024 -> "%.1f KB".format(b / 1024.0);
        b < 1024L * 1024 * 1024 -> "%.1f MB".format(b / (1024.0 * 1024)); else -> "%.2f GB".format(b / (1024.0 * 1024 * 1024)) }

    /** رنگ پایدار برای نام */
    private val palette = listOf(Color(0xFFE17076), Color(0xFFFAA774), Color(0xFFA695E7), Color(0xFF7BC862),
        Color(0xFF6EC9CB), Color(0xFF65AADD), Color(0xFFEE7AAE), Color(0xFF3C9DC0))
    fun colorFor(name: String): Color {
        // Clearing the sign bit keeps the index non-negative. String.hashCode is fixed for a given
        // string, so a name always gets the same color.
        val i = (name.hashCode() and Int.MAX_VALUE) % palette.size
        return palette[i]
    }

    /** متن پیش‌نمایش آخرین پیام در فهرست گفتگوها */
    fun preview(m: Msg): String = when (m.type) {
        "image" -> "🖼 عکس"
        "file" -> "📎 " + (m.fileName ?: "فایل")
        "voice" -> "🎤 پیام صوتی" + (if (m.dur > 0) " (${dur(m.dur)})" else "")
        "location" -> "📍 موقعیت مکانی"
        else -> m.text
    }
    /**
     * Negative input is clamped to 0, and minutes are not capped, so 125000 gives "2:05" and
     * 3600000 gives "60:00". Locale.US keeps the digits ASCII.
     */
    fun dur(ms: Long): String { val s = (ms / 1000).coerceAtLeast(0); return "%d:%02d".format(Locale.US, s / 60, s % 60) }

    /** «آخرین بازدید …» به فارسی */
    fun lastSeen(u: UserInfo?): String {
        if (u == null) return ""
        if (u.online) return "آنلاین"
        u.lastSeen?.let { ls ->
            val d = System.currentTimeMillis() - ls
            if (d < 60_000) return "لحظاتی پیش آنلاین بود"
            // For example, d = 150000 gives 2 minutes. A lastSeen value in the future makes d
            // negative and takes the first branch.
            if (d < 3_600_000) return "${d / 60_000} دقیقه پیش آنلاین بود"
            val today = dayKey(System.currentTimeMillis()); val dk = dayKey(ls)
            // Yesterday is found by subtracting 24 hours from now and comparing day keys, not by
            // comparing timestamps.
            val yest = dayKey(System.currentTimeMillis() - 86_400_000L)
            return when {
                dk == today -> "آخرین بازدید امروز ${time(ls)}"
                dk == yest -> "آخرین بازدید دیروز ${time(ls)}"
                else -> "آخرین بازدید ${day(ls)}"
            }
        }
        // Reached only when lastSeen is null, so a known lastSeen takes priority over hidden.
        if (u.hidden) return if (u.recently) "اخیراً آنلاین بوده" else "مدت‌ها پیش آنلاین بوده"
        return "آفلاین"
    }

    fun fileName(ctx: android.content.Context, uri: android.net.Uri): String {
        var name = "file"
        // A null cursor, a missing column or an empty result all keep the "file" fallback.
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (i >= 0 && c.moveToFirst()) name = c.getString(i) ?: name
        }
        return name
    }
    /** حجم فایل به بایت؛ -1 = نامعلوم */
    fun fileSize(ctx: android.content.Context, uri: android.net.Uri): Long {
        // Stays -1 when there is no cursor, no SIZE column, no row or a null value.
        var size = -1L
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
            if (i >= 0 && c.moveToFirst()) size = if (c.isNull(i)) -1 else c.getLong(i)
        }
        return size
    }
}
