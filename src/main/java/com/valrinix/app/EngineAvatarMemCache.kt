package com.valrinix.app

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

// کش حافظهٔ آواتار (۴۰ مورد)
class EngineAvatarMemCache internal constructor() : LruCache<String, ImageBitmap>(40)
