package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// تنظیمات ورود از سرور؛ در صورت خطا null
internal class EngineAuthConfigClosure : suspend (CoroutineScope) -> JSONObject? {
    /**
     * Any failure, network or parsing, yields null, so callers must treat null as "config
     * unavailable".
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject? =
        try {
            Api.authConfig()
        } catch (e: Exception) {
            // The cause is discarded, so callers cannot tell a network failure from a server
            // error.
            null
        }
}
