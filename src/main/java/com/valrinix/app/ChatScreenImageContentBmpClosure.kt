/*
 * Coroutine body returning decodeSampled(p, 900), whose result may be null; the full-screen viewer
 * passes 2000 instead.
 */
package com.valrinix.app

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

internal class ChatScreenImageContentBmpClosure(private val p: String) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? = decodeSampled(p, 900)
}
