package com.valrinix.app

import kotlinx.coroutines.CoroutineScope

/** React (emoji) / unreact (null) to a message — optimistic.
 *  Snapshots the current reactions; rolls back on failure. null on success. */
internal class EngineReactClosure(
    private val m: Msg,
    private val emoji: String?,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Prefers the stored copy over the passed message, which may be stale.
        val before = Engine.db.get(m.id)?.reactions ?: m.reactions
        // Sets or removes only this user's reaction; one reaction per user.
        Engine.db.setReactions(m.id, if (emoji != null) before + (Engine.me to emoji) else before - Engine.me)
        Engine.tick.value++ // repaint immediately
        return try {
            Api.react(m.id, emoji)
            null
        } catch (e: Exception) {
            // Restores the snapshot, undoing the optimistic change and any reactions applied
            // meanwhile.
            Engine.db.setReactions(m.id, before)
            Engine.tick.value++
            if (e is Api.HttpError && e.code == 404) "این پیام دیگر وجود ندارد" else Engine.errText(e)
        }
    }
}
