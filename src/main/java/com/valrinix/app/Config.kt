package com.valrinix.app

object Config {
    const val HOST = "203.0.113.10"
    const val PORT = 8443
    const val BASE = "https://$HOST:$PORT"
    /**
     * Upper limit in bytes, about 1.99 GiB, below Int.MAX_VALUE.
     */
    const val MAX_FILE_BYTES = 2139095040L // سقف حجم فایل
}
