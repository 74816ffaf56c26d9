package com.valrinix.app

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the full-size image off the main thread and publishes it to the produced state.
internal class ChatScreenImageViewerBmpClosure(private val path: String) :
    suspend (ProduceStateScope<ImageBitmap?>) -> Unit {
    /**
     * If the producer is cancelled while decoding, the assignment does not run and the state keeps
     * its previous value.
     */
    override suspend fun invoke(scope: ProduceStateScope<ImageBitmap?>) {
        // Uses a 2000 limit, larger than the 900 used inline, because this is the full viewer; the
        // state is set after the IO work finishes.
        scope.value = withContext(Dispatchers.IO) { decodeSampled(path, 2000) }
    }
}
