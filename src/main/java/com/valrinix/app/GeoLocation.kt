package com.valrinix.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * گرفتن موقعیت جی‌پی‌اس (یا شبکه) + لینک نقشه. بدون کتابخانهٔ جانبی و به‌صورت ذاتی
 * (فقط `LocationManager`).
 */
object GeoLocation {

    /** موقعیت «فعلی» را برمی‌گرداند (تازه اگر ممکن، وگرنه آخرین جاگرفته). نال در صورت نبود. */
    @SuppressLint("MissingPermission")
    suspend fun current(ctx: Context): Loc? = withContext(Dispatchers.Main) {
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return@withContext null
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { try { lm.isProviderEnabled(it) } catch (e: Exception) { false } }
        if (providers.isEmpty()) return@withContext null

        // اگر آخرینِ کش زیر دو دقیقه و دقیقی <= ۵۰ متر داشته باشد همان را برمی‌گردانیم (سریع)؛
        // وگرنه تا ۲۰ ثانیه منتظر تازه می‌مانیم و اگر نشد همان بهترین کشِ موجود را می‌دهیم.
        val lasts = providers.mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: Exception) { null } }
        // Only fixes younger than 2 minutes count, and the most accurate one is kept. For example,
        // a 90 s old fix at 30 m returns at once, while a 40 s old fix at 80 m waits for a fresh
        // one.
        val recent = lasts
            .filter { System.currentTimeMillis() - it.time < 120_000L }
            .minByOrNull { it.accuracy }
        if (recent != null && recent.accuracy <= 50f) return@withContext recent.toLoc()
        val fresh = withTimeoutOrNull(20_000L) { firstFix(lm, providers) }
        // A fresh fix wins over the cached one even if it is less accurate.
        (fresh ?: recent)?.toLoc()
    }

    /**
     * An accuracy of 0 means the fix reported none.
     */
    private fun android.location.Location.toLoc(): Loc =
        Loc(latitude, longitude, if (hasAccuracy()) accuracy.toInt() else 0)

    /**
     * تا اولین موقعیت بیاید صبر می‌کند. روی اندروید ۱۱ به بالا
     * `getCurrentLocation`؛ در نسخه‌های قدیمی‌تر `requestLocationUpdates`.
     */
    @SuppressLint("MissingPermission")
    private suspend fun firstFix(lm: LocationManager, providers: List<String>): Location? =
        suspendCancellableCoroutine { cont ->
            val listeners = ArrayList<LocationListener>()
            val signals = ArrayList<CancellationSignal>()

            fun done(l: Location) {
                // Several providers can answer, and resuming the continuation a second time would
                // throw, so every answer after the first is dropped here.
                if (!cont.isActive) return
                // پاک‌سازی پس از اولین جواب
                for (ls in listeners) try { lm.removeUpdates(ls) } catch (e: Exception) {}
                for (s in signals) s.cancel()
                cont.resume(l)
            }

            for (p in providers) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val sig = CancellationSignal(); signals.add(sig)
                        // A null result is ignored, so if every provider returns null the wait
                        // ends only at the 20 s timeout.
                        lm.getCurrentLocation(p, sig, ctxExecutor()) { l -> if (l != null) done(l) }
                    } else {
                        val ls = object : LocationListener {
                            override fun onLocationChanged(l: Location) { done(l) }
                            @Deprecated("Deprecated in Java")
                            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                            override fun onProviderEnabled(provider: String) {}
                            override fun onProviderDisabled(provider: String) {}
                        }
                        listeners.add(ls)
                        lm.requestLocationUpdates(p, /*minTime*/ 0L, /*minDistance*/ 0f, ls, Looper.getMainLooper())
                    }
                } catch (e: Exception) { /* ارائه‌دهندهٔ ناموفق: ردش کن */ }
            }
            // با لغو (مثلاً پایان مهلت withTimeoutOrNull) درخواست‌های باز پاک می‌شوند.
            cont.invokeOnCancellation {
                for (ls in listeners) try { lm.removeUpdates(ls) } catch (e: Exception) {}
                for (s in signals) s.cancel()
            }
        }

    /**
     * Callbacks are posted to the main looper, like the listeners, so done() and the cleanup never
     * touch the lists at the same time.
     */
    private fun ctxExecutor() = java.util.concurrent.Executor { r ->
        android.os.Handler(android.os.Looper.getMainLooper()).post(r)
    }

    /** نوشتهٔ مختصات برای نشان‌دادن به کاربر. */
    fun coords(l: Loc): String = "%.5f, %.5f".format(java.util.Locale.US, l.lat, l.lon)

    /** باز کردن نقشه در برنامهٔ موجود (geo:) با افت به مرورگر OpenStreetMap. */
    fun openMap(ctx: Context, l: Loc) {
        // Locale.US keeps a dot as the decimal separator and Latin digits, because the device
        // locale could produce characters that break the geo and https URIs.
        val la = "%.6f".format(java.util.Locale.US, l.lat)
        val lo = "%.6f".format(java.util.Locale.US, l.lon)
        try {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("geo:$la,$lo?q=$la,$lo"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            // This runs when no app handles geo: URIs.
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/?mlat=$la&mlon=$lo#map=17/$la/$lo"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e2: Exception) {
                android.widget.Toast.makeText(ctx, "برنامه‌ای برای نمایش نقشه پیدا نشد", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
    }
}
