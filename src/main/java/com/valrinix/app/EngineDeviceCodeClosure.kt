/*
 * Returns the device-code response first and null, or null and the error text on any failure.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// ─── کد دستگاه مهمان ⇒ Pair(پاسخ، خطا) ───
internal class EngineDeviceCodeClosure : suspend (CoroutineScope) -> Pair<JSONObject?, String?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<JSONObject?, String?> {
        return try { Api.deviceCode() to null } catch (e: Exception) { null to Engine.errText(e) }
    }
}
