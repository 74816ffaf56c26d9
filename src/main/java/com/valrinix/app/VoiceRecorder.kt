/*
 * Records mono AAC audio from the microphone into an MPEG-4 file while a coroutine polls peak
 * amplitude every 100 ms, publishing a 0..1 level and keeping raw samples. stop() keeps the file
 * and returns elapsed time plus a waveform; cancel() deletes it.
 */
package com.valrinix.app

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VoiceRecorder(ctx: Context, val file: File) {
    private val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
    private val levels = ArrayList<Int>()
    private var started = 0L
    val level = MutableStateFlow(0f)
    private var sampler: Job? = null

    fun start() {
        rec.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(32000)
            setOutputFile(file.absolutePath)
            prepare(); start()
        }
        started = System.currentTimeMillis()
        sampler = Engine.scope.launch {
            while (isActive) {
                delay(100)
                // A throwing amplitude read is recorded as silence rather than ending the loop.
                val amp = try { rec.maxAmplitude } catch (_: Exception) { 0 }
                // Locked because stop() copies this list from another thread.
                synchronized(levels) { levels.add(amp) }
                // For example 16384 gives about 0.5.
                level.value = (amp / 32767f).coerceIn(0f, 1f)
            }
        }
    }

    fun elapsed() = if (started == 0L) 0L else System.currentTimeMillis() - started

    /** @return duration ms + waveform, or null if recording failed or produced no data. */
    fun stop(): Pair<Long, List<Int>>? {
        // Measured before teardown so stopping time is not counted.
        val ms = elapsed()
        sampler?.cancel()
        var ok = true
        try { rec.stop() } catch (e: Exception) { ok = false }
        rec.release()
        // A failed stop or empty file means unusable output, so the partial file is removed.
        if (!ok || !file.exists() || file.length() == 0L) { file.delete(); return null }
        return ms to waveform(synchronized(levels) { levels.toList() })
    }

    fun cancel() {
        sampler?.cancel()
        try { rec.stop() } catch (_: Exception) {}
        rec.release()
        file.delete()
    }

    companion object {
        /** Downsample raw amplitudes (0..32767) to [bars] bars (default 50), 0..31, self-normalized. */
        fun waveform(levels: List<Int>, bars: Int = 50): List<Int> {
            if (levels.isEmpty()) return List(bars) { 0 }
            // The 600 floor keeps near-silent recordings from stretching to full-height bars.
            val peak = levels.max().coerceAtLeast(600).toFloat()
            return (0 until bars).map { i ->
                val a = levels.size * i / bars
                // With 20 samples and 50 bars, i=0 gives a=0 and b is raised to 1, so no bar range
                // is empty.
                val b = (levels.size * (i + 1) / bars).coerceAtLeast(a + 1).coerceAtMost(levels.size)
                val v = (a until b).maxOf { levels[it] }.coerceAtLeast(0)
                Math.round(minOf(1f, v / peak) * 31)
            }
        }
    }
}
