/*
 * Looks up phone numbers on the server and returns the matching accounts with the caller's names
 * attached, or an error text, with a quota message for HTTP 429.
 */
package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** Find the subset of [numbers] that have accounts, names attached. */
internal class EngineLookupClosure(
    private val numbers: List<Pair<String, String>>,
) : suspend (CoroutineScope) -> Pair<List<Engine.Found>?, String?> {
    override suspend fun invoke(scope: CoroutineScope): Pair<List<Engine.Found>?, String?> = try {
        val arr = Api.lookup(numbers.map { it.first })
        // Names are matched on the last ten digits, so formats can differ: "+1 (555) 010-0199" and
        // "5550100199" both key as "5550100199".
        val names = numbers.associate { it.first.filter(Char::isDigit).takeLast(10) to it.second }
        Pair(
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val phone = o.getString("phone")
                Engine.Found(
                    phone,
                    names[phone.filter(Char::isDigit).takeLast(10)],
                    o.getString("username"),
                    if (o.isNull("display_name")) null else o.optString("display_name"),
                    o.optBoolean("connected"))
            },
            null)
    } catch (e: Api.HttpError) {
        Pair(null,
            if (e.code == 429) "امروز بیش از حد جستجو کرده‌اید؛ فردا دوباره امتحان کنید"
            else Engine.errText(e))
    } catch (e: Exception) {
        Pair(null, Engine.errText(e))
    }
}
