/*
 * Tests Engine's file rules directly, without the UI, against the test server. The rules covered
 * are sealed frame sizes, resuming a download from a .part file, refusing a spoiled frame and
 * cleaning up after it, resuming an upload after a dropped chunk, refusing an oversized file, and
 * the Wi-Fi-only auto-download check. setUp signs "me" in with the peer ali and waits for the
 * stream to connect. received() has ali send big and returns the stored message. HugeFile is
 * registered only in the upload test.
 */
package com.valrinix.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** A picked file that says it is 3 GB. */
class HugeFile : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>("huge.bin", 3_000_000_000L)) }
    override fun getType(u: Uri) = "application/octet-stream"
    override fun insert(u: Uri, v: ContentValues?) = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/** The rules of files: frame sizes, resuming, corrupt frames, the size limit, the Wi-Fi-only download. */
@RunWith(RobolectricTestRunner::class)
class MediaRulesTest {
    @get:Rule val srv = ServerRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var ali: Peer
    /**
     * 2,500,000 bytes in a repeating pattern; in 1 MiB frames this is two full frames and a last
     * one of 402,848 bytes.
     */
    private val big = ByteArray(2_500_000) { (it % 253).toByte() }

    @Before fun setUp() {
        Engine.init(app)
        ali = Peer(srv.server, "ali"); signIn(srv.server, "me", ali)
        waitFor { Engine.connected.value }
    }
    private fun received(): Msg {
        // Each call makes a fresh upload and message, so the two halves of the first test work on
        // separate stored files.
        val id = ali.sendFile("me", "file", big)
        waitFor { Engine.db.get(id) != null }
        return Engine.db.get(id)!!
    }

    @Test fun framesResumeFromAPartFileAndACorruptFrameIsRejected() = runBlocking {
        // 2,500,000 bytes in 1,048,576-byte frames gives 2 × 1,048,576 = 2,097,152, and the
        // remaining 402,848 bytes make a third frame; each frame adds a 16-byte tag, so the sealed
        // size is 2,500,000 + 48 = 2,500,048.
        assertEquals(3, Crypto.chunkCount(big.size.toLong()))
        assertEquals(2_500_000L + 3 * 16, Crypto.cipherSize(big.size.toLong()))
        val m = received()
        val stored = File(srv.server.dir, m.fileId!!)
        // Both sides subtract the same two full sealed frames of 1,048,592 bytes, so this holds
        // only if the stored file is exactly 2,500,048 bytes; the 402,864 left over is the last
        // frame with its tag.
        assertEquals(2_500_048L - 2 * 1_048_592, stored.length() - 2 * 1_048_592)   // the last frame
        // Writing exactly the first sealed frame into the .part file makes downloadMedia find a
        // download already complete through frame 0.
        File(Engine.dlDir(), "${m.fileId}.part").writeBytes(stored.readBytes().copyOf(1_048_592))
        stored.writeBytes(stored.readBytes().also { it[10] = (it[10] + 1).toByte() })   // frame 0 there is spoiled: it must not be fetched again
        // The plaintext comes back whole only if frame 0 is taken from the .part file; the
        // server's download can start at the byte a "Range: bytes=N-" header names.
        assertArrayEquals(big, File(Engine.downloadMedia(m)!!).readBytes())
        val n = received()
        val s2 = File(srv.server.dir, n.fileId!!)
        // Byte 1,048,597 lies 5 bytes into the second sealed frame; there is no .part file this
        // time, so the whole file is fetched and frame 1 fails to open.
        s2.writeBytes(s2.readBytes().also { it[1_048_592 + 5] = (it[1_048_592 + 5] + 1).toByte() })
        assertNull(Engine.downloadMedia(n))
        // A rejected download leaves neither a finished media file nor a .part file behind.
        assertFalse(File(Engine.mediaDir(), n.fileId!!).exists()); assertFalse(File(Engine.dlDir(), "${n.fileId}.part").exists())
    }

    @Test fun uploadResumesAfterADropAndTooLargeIsRefused() = runBlocking {
        // The server closes the connection without an answer on the next chunk it would append,
        // then accepts chunks again.
        srv.server.dropChunks = 1
        val f = File(app.cacheDir, "big.bin").apply { writeBytes(big) }
        // null means the file was accepted; a refusal comes back as its message text, as the last
        // assertion shows.
        assertNull(Engine.sendUri("ali", Uri.fromFile(f), false, null))
        // The single outbox row gets an upload id once the server has created the upload. When a
        // chunk arrives at the wrong offset, the server answers with its current offset instead of
        // appending.
        waitFor { Engine.db.outbox().single().uploadId != null }
        Engine.flushAll()
        waitFor(20_000) { ali.inbox().any { it.second.optString("t") == "file" } }
        // Byte equality with big shows that the dropped chunk was sent again and was neither lost
        // nor doubled.
        assertArrayEquals(big, ali.fileOf(ali.inbox().first { it.second.optString("t") == "file" }.second))
        Robolectric.setupContentProvider(HugeFile::class.java, "huge")
        assertEquals("حجم فایل بیشتر از ۲ گیگابایت است", Engine.sendUri("ali", Uri.parse("content://huge/1"), false, null))
    }

    @Test fun wifiOnlyDownloadsNeedWifiOrEthernet() {
        Prefs.autoDownload = Prefs.AUTO_WIFI
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // on replaces the active network's capabilities with a set that has only the given
        // transport.
        fun on(transport: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
        on(NetworkCapabilities.TRANSPORT_CELLULAR); assertFalse(Prefs.autoDownloadAllowed(app))
        on(NetworkCapabilities.TRANSPORT_WIFI); assertTrue(Prefs.autoDownloadAllowed(app))
    }
}
