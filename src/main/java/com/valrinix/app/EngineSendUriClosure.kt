package com.valrinix.app

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* Streams the picked file to disk once (never fully in memory), then queues it. */
internal class EngineSendUriClosure(
    private val uri: Uri,
    private val asImage: Boolean,
    private val convo: String,
    private val reply: Msg?
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        var staged: java.io.File? = null
        return try {
            val size = U.fileSize(Engine.app, uri)
            // The limit is 2040 MB, so the ceiling is 2040 * 1024 * 1024 = 2,139,095,040 bytes,
            // just under 2 GiB.
            val limitMaxMb = 2040L
            if (size > limitMaxMb * 1024 * 1024) return "حجم فایل بیشتر از ۲ گیگابایت است"
            // Requires the file size plus 64 MB of headroom, so a 100 MB file needs 164 MB free.
            // An unknown size (0) skips this check.
            if (size > 0 && Engine.mediaDir().usableSpace < size + 64 * 1_048_576) return "فضای کافی روی گوشی نیست"
            val name = U.fileName(Engine.app, uri)
            val mime = Engine.app.contentResolver.getType(uri) ?: "application/octet-stream"
            // A negative id marks a local, unsent row, and its magnitude gives the staged file a
            // unique name.
            val id = -System.nanoTime()
            val f = java.io.File(Engine.mediaDir(), "out_${-id}")
            staged = f
            var n = 0L
            Engine.app.contentResolver.openInputStream(uri)?.use { input ->
                f.outputStream().use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        // Copying goes through a 256 KB buffer. The byte count n replaces the
                        // advertised size, which may be wrong or unknown.
                        val r = input.read(buf); if (r < 0) break
                        out.write(buf, 0, r); n += r
                        // same limit as the advertised size
                        if (n > limitMaxMb * 1024 * 1024) { f.delete(); return "حجم فایل بیشتر از ۲ گیگابایت است" }
                    }
                }
            } ?: return "فایل خوانده نشد"
            // real dimensions for images
            val dims = if (asImage) imageSizeOf(f.absolutePath) else null
            // A reply link is kept only when the replied-to message has a positive id, meaning it
            // is already on the server.
            Engine.db.insert(Msg(id, convo, Engine.me, true, System.currentTimeMillis(),
                if (dims != null) "image" else "file", "", null, name, mime, n,
                Crypto.newFileKey(), dims?.first ?: 0, dims?.second ?: 0,
                if (reply != null && reply.id > 0) reply.id else 0L, reply?.sender,
                reply?.let { U.preview(it).take(80) },
                f.absolutePath, // show local copy
                true, 1))
            // Bumping tick makes observers reload, so the new row appears before the upload
            // starts.
            Engine.tick.value++
            Engine.scope.launch { Engine.flushFiles() }
            null
        } catch (e: Exception) {
            staged?.delete()   // never leak a staged plaintext copy on any failure path
            Engine.errText(e)
        }
    }
}
