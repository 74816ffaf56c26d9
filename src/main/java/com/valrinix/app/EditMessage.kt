/*
 * Encrypts an edited message for the conversation and sends it, then stores the new text and
 * timestamp locally.
 */
package com.valrinix.app

/** ویرایش رمزنگاری‌شده. null = موفق، وگرنه متن خطا. */
suspend fun editMessageBody(m: Msg, newText: String): String? = try {
    val ep = Engine.encryptFor(m.convo, Engine.plainOf(m, newText).toString().toByteArray(Charsets.UTF_8))
    val id = Engine.identity!!
    // This copy is built from m without newText and sealed only to the user's own public key.
    val wire = Crypto.encryptFor(id, Engine.me, m.convo, mapOf(Engine.me to id.pubB64), Engine.plainOf(m).toString().toByteArray(Charsets.UTF_8))
    val ts = Api.edit(m.id, ep, wire)
    Engine.db.setEdited(m.id, newText, ts)
    Engine.tick.value++
    null
} catch (e: Api.HttpError) {
    // A 403 containing edit_window_passed gets a fixed message.
    if (e.code == 403 && (e.message ?: "").contains("edit_window_passed")) "فقط تا ۴۸ ساعت بعد از ارسال می‌شود پیام را ویرایش کرد" else Engine.errText(e)
} catch (e: Exception) { Engine.errText(e) }
