package com.valrinix.app

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap

fun decodeBytes(bytes: ByteArray): ImageBitmap? = TODO("#7")
fun decodeSampled(path: String, max: Int): ImageBitmap? = TODO("#7")
/** (width, height) of an image file, or null when it is not an image. */
fun imageSizeOf(path: String): Pair<Int, Int>? = TODO("#7")
fun makeAvatarWebp(ctx: Context, uri: Uri): ByteArray? = TODO("#8")

/** Plays one voice note at a time. */
object VoicePlayer {
    fun toggle(id: Long, path: String): Unit = TODO("#7")
}
