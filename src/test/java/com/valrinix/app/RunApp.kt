/*
 * Starts MainActivity under Robolectric, lets the main looper run, draws the window's decor view
 * into a bitmap and writes it as a PNG. The output goes to the screenshot.path property, or
 * shot.png when that is unset. It fails at once unless the valrinix.server property is set.
 */
package com.valrinix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The host's part of the run command: start MainActivity, let it settle, save what it shows. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        checkNotNull(System.getProperty("valrinix.server")) { "start it with tools/run.sh (it starts the server stand-in)" }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 20 × 100 ms gives the activity two seconds of looper time to connect and draw.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val out = File(System.getProperty("screenshot.path", "shot.png"))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("RunApp: MainActivity shown, ${view.width}x${view.height} -> $out")
    }
}
