/*
 * Returns a local path for a message's encrypted attachment, downloading and decrypting it only
 * when no recorded or cached file exists. Unchunked keys decrypt one whole download. Chunked keys
 * resume a ranged download into a .part file, then decrypt it frame by frame into a temp file that
 * replaces the final file. Per-message progress is cleared on every exit.
 */
package com.valrinix.app

import java.io.File

/** فایل رمزنگاری‌شده را (در صورت نیاز با resume چند بازه‌ای) می‌گیرد، می‌گشاید و کش می‌کند. File path or null. */
suspend fun downloadMediaBody(m: Msg): String? {
    val fid = m.fileId ?: return null
    m.localPath?.let { if (File(it).exists()) return it }

    val ready = File(Engine.mediaDir(), fid)
    // A cached file under this id is recorded as the message's path, and tick is bumped so
    // observers refresh.
    if (ready.exists()) {
        Engine.db.setLocalPath(m.id, ready.absolutePath); Engine.tick.value++; return ready.absolutePath
    }
    // A download already in progress for this message is not started twice; the caller gets null.
    if (m.id in Engine.progress.value) return null
    Engine.setProgress(m.id, 0f)
    return try {
        val fk = m.fkey ?: return null
        val dest = File(Engine.mediaDir(), fid)
        if (!Crypto.isChunked(fk)) {
            dest.writeBytes(Crypto.openFile(Crypto.unb64(fk), Api.download(fid)))
        } else {
            // مرحلهٔ ۱: دانلود بازه‌ای با ادامه از فایل .part (۰ تا ۹۰٪)
            val total = Crypto.cipherSize(m.size)
            val part = File(Engine.dlDir(), "$fid.part")
            var have = if (part.exists()) part.length() else 0L
            // A part longer than the expected cipher size cannot be resumed, so it is thrown away
            // and the download restarts from zero.
            if (have > total) { part.delete(); have = 0 }
            var tries = 0
            while (have < total) {
                // The check runs before each attempt, so at most 41 attempts run; a missing token
                // stops at once.
                if (tries++ > 40 || Api.token == null) throw java.io.IOException("download stalled")
                try {
                    Api.downloadRange(fid, have) { ins ->
                        java.io.FileOutputStream(part, true).use { os ->
                            val buf = ByteArray(65536)
                            while (true) {
                                val r = ins.read(buf); if (r < 0) break
                                os.write(buf, 0, r); have += r
                                Engine.setProgress(m.id, (have.toFloat() * 0.9f) / total)
                            }
                        }
                    }
                } catch (e: Api.HttpError) { throw e } catch (_: java.io.IOException) { kotlinx.coroutines.delay(1500) }
                // Resyncs the counter from the bytes actually on disk.
                have = part.length()
            }
            // مرحلهٔ ۲: رمزگشایی فریم‌به‌فریم در فایل موقت، بعد جایگزینی (اگر نیمه‌کار شد خراب نشود) (۹۰ تا ۱۰۰٪)
            val tmp = File(Engine.mediaDir(), "$fid.tmp")
            val nFrames = Crypto.chunkCount(m.size)
            try {
                java.io.DataInputStream(java.io.BufferedInputStream(java.io.FileInputStream(part), 256 * 1024)).use { input ->
                    java.io.FileOutputStream(tmp).use { os ->
                        // اندازهٔ هر فریم رمزشده
                        val bufIn = ByteArray(1048592)
                        for (i in 0 until nFrames) {
                            val last = i == nFrames - 1
                            // For example, a total of 2*1048592+100 bytes with three frames gives
                            // a last frame of 100 bytes.
                            val flen = if (last) (total - i.toLong() * 1048592).toInt()
                                       else 1048592
                            Engine.readFully(input, bufIn, flen)
                            os.write(Crypto.openChunk(fk, i, last, bufIn, flen))
                            Engine.setProgress(m.id, .9f + (i + 1).toFloat() * .1f / nFrames)
                        }
                    }
                }
            } catch (e: Exception) { tmp.delete(); part.delete(); throw e }
            // If renaming fails, a copy gives the same result.
            if (!tmp.renameTo(dest)) { tmp.copyTo(dest, overwrite = true); tmp.delete() }
            part.delete()
        }
        Engine.db.setLocalPath(m.id, dest.absolutePath); Engine.tick.value++; dest.absolutePath
    } catch (_: Exception) { null } finally { Engine.setProgress(m.id, null) }
}
