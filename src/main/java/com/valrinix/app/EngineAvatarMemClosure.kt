package com.valrinix.app

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

// کش حافظهٔ آواتار (۴۰ مورد)
class EngineAvatarMemClosure internal constructor() : LruCache<String, ImageBitmap>(40)
