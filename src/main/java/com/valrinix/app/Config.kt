package com.valrinix.app

object Config {
    const val HOST = "203.0.113.10"
    const val PORT = 8443
    const val BASE = "https://$HOST:$PORT"
    /** Server address in use: the JVM property valrinix.server ("host:port") points runs and tests at this machine. */
    val base: String get() = System.getProperty("valrinix.server")?.let { "https://$it" } ?: BASE
    /**
     * Upper limit in bytes, about 1.99 GiB, below Int.MAX_VALUE.
     */
    const val MAX_FILE_BYTES = 2139095040L // سقف حجم فایل
}
