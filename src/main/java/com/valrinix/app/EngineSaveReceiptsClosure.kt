/*
 * Builds a nested JSON object that maps each receipt id to its members and each member to a pair
 * array, then saves it as one preferences string.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

internal class EngineSaveReceiptsClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // waits a second, then persists all receipts as JSON
        kotlinx.coroutines.delay(1000)
        val o = org.json.JSONObject()
        for ((id, members) in Engine.receipts.value) {
            val a = org.json.JSONObject()
            // Each member's pair becomes a two-element array, first value then second.
            for ((u, v) in members) a.put(u, org.json.JSONArray().put(v.first).put(v.second))
            o.put(id, a)
        }
        Engine.prefs.edit().putString("receipts_raw", o.toString()).apply()
    }
}
