package com.valrinix.app

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.flow.MutableStateFlow

fun decodeBytes(bytes: ByteArray): ImageBitmap? = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/** Decodes a picture at the largest power-of-two reduction that keeps its longer side at least [max]. */
fun decodeSampled(path: String, max: Int): ImageBitmap? {
    val (w, h) = imageSizeOf(path) ?: return null
    var sample = 1
    while (maxOf(w, h) / (sample * 2) >= max) sample *= 2
    return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
}

/** (width, height) of an image file, or null when it is not an image. */
fun imageSizeOf(path: String): Pair<Int, Int>? {
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, o)
    return if (o.outWidth > 0 && o.outHeight > 0) o.outWidth to o.outHeight else null
}

/** The picked picture as a 256-pixel square WebP (centre crop), or null when it can't be read. */
fun makeAvatarWebp(ctx: Context, uri: Uri): ByteArray? = try {
    val src = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    src?.let { b ->
        val side = minOf(b.width, b.height)
        val sq = android.graphics.Bitmap.createBitmap(b, (b.width - side) / 2, (b.height - side) / 2, side, side)
        val out = java.io.ByteArrayOutputStream()
        android.graphics.Bitmap.createScaledBitmap(sq, 256, 256, true).compress(android.graphics.Bitmap.CompressFormat.WEBP_LOSSY, 85, out)
        out.toByteArray()
    }
} catch (e: Exception) { null }

/** Plays one voice note at a time. */
object VoicePlayer {
    /** The message whose note plays, or null. */
    val playing = MutableStateFlow<Long?>(null)
    private var player: MediaPlayer? = null

    /** Plays [path] for message [id], or stops it when it is the one playing. */
    fun toggle(id: Long, path: String) {
        val was = playing.value
        player?.release(); player = null; playing.value = null
        if (was == id) return
        try {
            player = MediaPlayer().apply {
                setDataSource(path); prepare()
                setOnCompletionListener { release(); if (player === it) { player = null; playing.value = null } }
                start()
            }
            playing.value = id
        } catch (e: Exception) { player?.release(); player = null }
    }
}
