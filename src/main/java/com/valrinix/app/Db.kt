/*
 * Keeps chat messages and per-contact public keys in a local SQLite database at schema version 4,
 * and maps rows to and from Msg objects. onCreate builds the full schema for new installs, and
 * onUpgrade adds the columns introduced since versions 1 to 3. Most reads select the same 28
 * columns in one fixed order and hand the cursor to toMsg, which reads them by position. Waveform,
 * location and reactions are turned into text by the helpers below on write and parsed back on
 * read. The contacts table pins each user's first key: saveKey sets a flag when the key later
 * changes, keyChanged reads that flag and clearKeyChanged resets it.
 */
package com.valrinix.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

// ============================================================
// DATABASE (SQLite)
// ============================================================
class Db(ctx: Context) : SQLiteOpenHelper(ctx, "pchat.db", null, 4) {
    /**
     * Runs only for a fresh database, so this schema must already include every column that
     * onUpgrade adds one version at a time.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // id is INTEGER PRIMARY KEY, so it aliases the rowid and is unique. insert relies on that
        // uniqueness to skip duplicates.
        db.execSQL("CREATE TABLE messages(id INTEGER PRIMARY KEY, convo TEXT NOT NULL, sender TEXT NOT NULL, mine INTEGER NOT NULL, ts INTEGER NOT NULL, type TEXT NOT NULL, text TEXT, file_id TEXT, file_name TEXT, mime TEXT, size INTEGER, fkey TEXT, w INTEGER, h INTEGER, reply_id INTEGER, reply_user TEXT, reply_text TEXT, local_path TEXT, read INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, upload_id TEXT, edited INTEGER NOT NULL DEFAULT 0, fw_from TEXT, fw_name TEXT, dur INTEGER NOT NULL DEFAULT 0, wave TEXT, loc TEXT, reactions TEXT)")
        // The (convo, id) index serves the many queries below that filter on convo.
        db.execSQL("CREATE INDEX idx_convo ON messages(convo, id)")
        db.execSQL("CREATE TABLE contacts(username TEXT PRIMARY KEY, pubkey TEXT, key_changed INTEGER NOT NULL DEFAULT 0)")
    }
    /**
     * The version checks are not exclusive, so a version 1 database runs all three blocks in order
     * and ends up with the same columns as onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN status INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE messages ADD COLUMN upload_id TEXT")
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE messages ADD COLUMN edited INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE messages ADD COLUMN fw_from TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN fw_name TEXT")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE messages ADD COLUMN dur INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE messages ADD COLUMN wave TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN loc TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN reactions TEXT")
        }
    }
    /**
     * CONFLICT_IGNORE leaves an existing row with the same id untouched, and insertWithOnConflict
     * then returns -1. So inserting id 7 twice returns true the first time and false the second.
     */
    fun insert(m: Msg): Boolean {
        val v = ContentValues().apply {
            put("id", m.id); put("convo", m.convo); put("sender", m.sender)
            put("mine", if (m.mine) 1 else 0); put("ts", m.ts); put("type", m.type)
            put("text", m.text); put("file_id", m.fileId); put("file_name", m.fileName)
            put("mime", m.mime); put("size", m.size); put("fkey", m.fkey)
            put("w", m.w); put("h", m.h); put("reply_id", m.replyId)
            put("reply_user", m.replyUser); put("reply_text", m.replyText)
            put("local_path", m.localPath); put("read", if (m.read) 1 else 0)
            put("status", m.status); put("upload_id", m.uploadId); put("edited", m.edited)
            put("fw_from", m.fwFrom); put("fw_name", m.fwName)
            // An empty waveform or reaction map and a null location are all stored as NULL.
            put("dur", m.dur); put("wave", waveStr(m.wave)); put("loc", locStr(m.loc))
            put("reactions", reactionsStr(m.reactions))
        }
        val row = writableDatabase.insertWithOnConflict("messages", null, v, SQLiteDatabase.CONFLICT_IGNORE)
        return row != -1L
    }
    /**
     * Takes the newest `limit` rows by timestamp, with id breaking ties, then reverses them. With
     * 1000 messages and the default 400, the result is the latest 400 in oldest-first order.
     */
    fun messages(convo: String, limit: Int = 400): List<Msg> {
        val out = ArrayList<Msg>()
        readableDatabase.rawQuery(
            "SELECT id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions " +
            "FROM messages WHERE convo=? ORDER BY ts DESC, id DESC LIMIT $limit", arrayOf(convo)).use { c ->
            while (c.moveToNext()) out.add(toMsg(c))
        }
        out.reverse()
        return out
    }
    /**
     * Uses two queries. last stays null for a conversation with no rows, and the unread count
     * covers only incoming messages that are not yet read.
     */
    fun summary(convo: String): ConvoSummary {
        var last: Msg? = null
        readableDatabase.rawQuery(
            "SELECT id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions " +
            "FROM messages WHERE convo=? ORDER BY ts DESC, id DESC LIMIT 1", arrayOf(convo)).use { c ->
            if (c.moveToFirst()) last = toMsg(c)
        }
        var unread = 0
        readableDatabase.rawQuery("SELECT COUNT(*) FROM messages WHERE convo=? AND read=0 AND mine=0", arrayOf(convo)).use { c ->
            if (c.moveToFirst()) unread = c.getInt(0)
        }
        return ConvoSummary(convo, last, unread)
    }
    fun markRead(convo: String) {
        writableDatabase.execSQL("UPDATE messages SET read=1 WHERE convo=? AND read=0", arrayOf<Any>(convo))
    }
    /**
     * Marks only rows with a positive id at or below upTo. It returns true only if at least one
     * row changed, so a repeat call with the same bound returns false.
     */
    fun markReadUpTo(convo: String, upTo: Long): Boolean =
        writableDatabase.compileStatement(
            "UPDATE messages SET read=1 WHERE convo=? AND read=0 AND id>0 AND id<=?"
        ).apply { bindString(1, convo); bindLong(2, upTo) }.executeUpdateDelete() > 0

    // highest inbound message id in the convo (optionally only already-read ones)
    fun lastIncoming(convo: String, readOnly: Boolean = false): Long {
        // MAX over zero rows still returns one NULL row, so the isNull check makes an empty result
        // give 0.
        var r = 0L
        readableDatabase.rawQuery(
            "SELECT MAX(id) FROM messages WHERE convo=? AND mine=0 AND id>0" +
                (if (readOnly) " AND read=1" else ""), arrayOf(convo)).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) r = c.getLong(0)
        }
        return r
    }

    /**
     * An empty map writes NULL, because reactionsStr returns null for it.
     */
    fun setReactions(id: Long, r: Map<String, String>) {
        writableDatabase.execSQL("UPDATE messages SET reactions=? WHERE id=?",
            arrayOf<Any?>(reactionsStr(r), id))
    }

    fun setLocalPath(id: Long, path: String) {
        writableDatabase.execSQL("UPDATE messages SET local_path=? WHERE id=?", arrayOf<Any>(path, id))
    }

    /**
     * Lists file paths of rows whose status is not 0.
     */
    fun unsentPaths(): List<String> {
        val out = ArrayList<String>()
        readableDatabase.rawQuery(
            "SELECT local_path FROM messages WHERE status<>0 AND local_path IS NOT NULL", null).use { c ->
            while (c.moveToNext()) out.add(c.getString(0))
        }
        return out
    }

    /**
     * Nulls the path only on rows with status 0, so the rows that unsentPaths reports keep their
     * paths.
     */
    fun clearLocalPaths() {
        writableDatabase.execSQL("UPDATE messages SET local_path=NULL WHERE status=0")
    }

    /**
     * Replaces the text and stores the given edited value unchanged.
     */
    fun setEdited(id: Long, text: String, edited: Long) {
        writableDatabase.execSQL("UPDATE messages SET text=?, edited=? WHERE id=?",
            arrayOf<Any>(text, edited, id))
    }

    /**
     * Reads the smallest positive id among rows whose text equals the argument exactly, then
     * deletes all those rows. It returns that id, or 0 when nothing matched. Rows with id 0 or
     * below are neither counted nor deleted.
     */
    fun deleteLocked(text: String): Long {
        var min = 0L
        readableDatabase.rawQuery("SELECT MIN(id) FROM messages WHERE text=? AND id>0", arrayOf(text)).use { c ->
            if (c.moveToFirst() && !c.isNull(0)) min = c.getLong(0)
        }
        writableDatabase.execSQL("DELETE FROM messages WHERE text=? AND id>0", arrayOf<Any>(text))
        return min
    }
    /**
     * Deletes by exact id whatever the row's status is.
     */
    fun delete(id: Long) {
        writableDatabase.execSQL("DELETE FROM messages WHERE id=?", arrayOf<Any>(id))
    }
    /**
     * Gives each conversation once. The SQL sets no order.
     */
    fun convos(): List<String> {
        val out = ArrayList<String>()
        readableDatabase.rawQuery("SELECT DISTINCT convo FROM messages", null).use { c -> while (c.moveToNext()) out.add(c.getString(0)) }
        return out
    }
    /**
     * The id is bound as text. The INTEGER column's affinity converts it for the comparison, so
     * the row is still matched by number.
     */
    fun get(id: Long): Msg? {
        var r: Msg? = null
        readableDatabase.rawQuery(
            "SELECT id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions " +
            "FROM messages WHERE id=?", arrayOf(id.toString())).use { c -> if (c.moveToFirst()) r = toMsg(c) }
        return r
    }
    /**
     * Returns every row with status 1, oldest first by timestamp then id.
     */
    fun outbox(): List<Msg> {
        val out = ArrayList<Msg>()
        readableDatabase.rawQuery(
            "SELECT id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions " +
            "FROM messages WHERE status=1 ORDER BY ts, id", null).use { c -> while (c.moveToNext()) out.add(toMsg(c)) }
        return out
    }
    fun setStatus(id: Long, status: Int) {
        writableDatabase.execSQL("UPDATE messages SET status=? WHERE id=?", arrayOf<Any>(status, id))
    }
    fun setUploadId(id: Long, uploadId: String?) {
        writableDatabase.execSQL("UPDATE messages SET upload_id=? WHERE id=?", arrayOf<Any?>(uploadId, id))
    }
    /**
     * Escapes backslash first and then % and _, so they match literally under ESCAPE '\'. For
     * example, q = "50%_off" becomes "%50\%\_off%". Call rows are excluded, and the newest `limit`
     * matches are returned oldest-first.
     */
    fun search(convo: String, q: String, limit: Int = 300): List<Msg> {
        val out = ArrayList<Msg>()
        val like = "%" + q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        readableDatabase.rawQuery(
            "SELECT id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions " +
            "FROM messages WHERE convo=? AND type!='call' AND (text LIKE ? ESCAPE '\\' OR file_name LIKE ? ESCAPE '\\') ORDER BY ts DESC, id DESC LIMIT $limit",
            arrayOf(convo, like, like)
        ).use { c -> while (c.moveToNext()) out.add(toMsg(c)) }
        out.reverse()
        return out
    }
    // --- TOFU: trust-on-first-use key pinning ---
    @Synchronized fun saveKey(user: String, pub: String): Boolean {
        // returns true when a known contact's new key differs from the stored one
        var old: String? = null
        // The known flag tells a missing contact apart from a stored row whose pubkey is NULL,
        // since old is null in both cases.
        var known = false
        readableDatabase.rawQuery("SELECT pubkey FROM contacts WHERE username=?", arrayOf(user)).use { c ->
            if (c.moveToFirst()) { known = true; old = c.getString(0) }
        }
        // The first key seen for a user is stored with key_changed 0 and reported as no change.
        if (!known) {
            writableDatabase.execSQL("INSERT INTO contacts(username,pubkey,key_changed) VALUES(?,?,0)", arrayOf<Any>(user, pub))
            return false
        }
        // A different key replaces the stored one and sets key_changed to 1. The flag stays set
        // until clearKeyChanged, even if later calls pass the same new key.
        if (old != pub) {
            writableDatabase.execSQL("UPDATE contacts SET pubkey=?, key_changed=1 WHERE username=?", arrayOf<Any>(pub, user))
            return true
        }
        return false
    }
    /**
     * An unknown user yields false.
     */
    fun keyChanged(user: String): Boolean {
        var r = false
        readableDatabase.rawQuery("SELECT key_changed FROM contacts WHERE username=?", arrayOf(user)).use { c ->
            if (c.moveToFirst()) r = c.getInt(0) == 1
        }
        return r
    }
    fun clearKeyChanged(user: String) {
        writableDatabase.execSQL("UPDATE contacts SET key_changed=0 WHERE username=?", arrayOf<Any>(user))
    }

    // wipes all messages and contacts
    fun clearAll() { writableDatabase.execSQL("DELETE FROM messages"); writableDatabase.execSQL("DELETE FROM contacts") }
}

/**
 * Column order MUST match COLS (used positionally by the cursor mapper).
 */
private const val COLS =
    "id,convo,sender,mine,ts,type,text,file_id,file_name,mime,size,fkey,w,h,reply_id,reply_user,reply_text,local_path,read,status,upload_id,edited,fw_from,fw_name,dur,wave,loc,reactions"

/**
 * Writes "lat,lon,acc". For example, Loc(1.5, 2.5, 10) becomes "1.5,2.5,10".
 */
fun locStr(l: Loc?) = l?.let { "${it.lat},${it.lon},${it.acc}" }
/**
 * Needs exactly three comma-separated parts. An unparsable lat or lon yields null, while an
 * unparsable accuracy falls back to 0, so "1.5,2.5,x" gives Loc(1.5, 2.5, 0).
 */
internal fun parseLoc(s: String?): Loc? = s?.split(',')?.let {
    if (it.size == 3) it[0].toDoubleOrNull()?.let { lat -> it[1].toDoubleOrNull()?.let { lon -> Loc(lat, lon, it[2].toIntOrNull() ?: 0) } }
    else null
}
/**
 * NULL stands for an empty waveform, and parseWave maps it back to an empty list.
 */
fun waveStr(w: List<Int>) = if (w.isEmpty()) null else w.joinToString(",")
/**
 * Drops entries that are not integers, so "3,x,5" gives [3, 5].
 */
internal fun parseWave(s: String?): List<Int> = s?.split(',')?.mapNotNull { it.toIntOrNull() } ?: emptyList()
/**
 * Builds one JSON object with one string entry per map key.
 */
fun reactionsStr(r: Map<String, String>): String? =
    if (r.isEmpty()) null else org.json.JSONObject().apply { r.forEach { (u, e) -> put(u, e) } }.toString()

/**
 * Null, empty or malformed text gives an empty map instead of an exception.
 */
fun parseReactions(s: String?): Map<String, String> = try {
    if (s.isNullOrEmpty()) emptyMap() else org.json.JSONObject(s).let { o -> o.keys().asSequence().associate { it to o.getString(it) } }
} catch (e: Exception) {
    emptyMap()
}

/**
 * Reads columns by index, so every SELECT that feeds it must list the 28 columns in exactly this
 * order. A new column has to be added to every one of those queries and given the next index here.
 * A NULL text becomes "".
 */
private fun toMsg(c: Cursor) = with(c) { Msg(
    id = getLong(0), convo = getString(1), sender = getString(2), mine = getInt(3) == 1, ts = getLong(4),
    type = getString(5), text = getString(6) ?: "", fileId = getString(7), fileName = getString(8), mime = getString(9),
    size = getLong(10), fkey = getString(11), w = getInt(12), h = getInt(13), replyId = getLong(14),
    replyUser = getString(15), replyText = getString(16), localPath = getString(17), read = getInt(18) == 1,
    status = getInt(19), uploadId = getString(20), edited = getLong(21),
    fwFrom = getString(22), fwName = getString(23), dur = getLong(24),
    wave = parseWave(getString(25)), loc = parseLoc(getString(26)), reactions = parseReactions(getString(27)),
) }
