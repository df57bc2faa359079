/*
 * Wraps one SQLite file opened lazily through DbHelper. Every access reads
 * helper.writableDatabase, and the generic query helper maps each row, ordered by _id, through a
 * reader lambda into an entity. Chat rows are updated by _id, while contacts and music are
 * upserted by userId and msgId: an update that touches no row falls back to an insert. The step
 * table keeps a single row whose step minus base is today's count, written by updateStep for each
 * reading and by resetStep for a new day. APNs go into the system carriers table through the
 * content resolver, and this app keeps their ids in its own apn table.
 */
package com.prinodex.commonservice.modules.database

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.Telephony

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.ApnData
import com.prinodex.commonservice.model.ApnIds
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.database.ContactDbDbEntity
import com.prinodex.commonservice.model.database.GoplayContentDbDbEntity
import com.prinodex.commonservice.model.database.MusicDbDbEntity
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.http.sk.Person
import com.prinodex.commonservice.modules.goplay.GoplayContentManager
import com.prinodex.commonservice.utils.Logger

/**
 * The app's own database: chat messages, contacts, Goplay contents, music, the step counter and
 * the ids of the APNs this app inserted. Columns are named after the entity fields.
 */
object DatabaseManager {
    private const val TAG = "DatabaseManager"

    private const val DB_NAME = "commonservice.db"
    /**
     * onUpgrade is empty and onCreate runs only for a new file, so raising DB_VERSION leaves
     * existing tables and columns unchanged.
     */
    private const val DB_VERSION = 1

    /**
     * These names are shared by onCreate and every query; a table renamed here is not renamed in a
     * database that already exists.
     */
    private const val TABLE_CHAT = "chat_msg"
    private const val TABLE_CONTACT = "contact"
    private const val TABLE_CONTENT = "goplay_content"
    private const val TABLE_MUSIC = "music"
    private const val TABLE_STEP = "step"
    private const val TABLE_APN = "apn"

    /**
     * The step table holds one row: step is the last TYPE_STEP_COUNTER reading (steps since the
     * device booted) and base the reading at the last reset, so today's steps are step - base.
     */
    private const val STEP_ROW = "1"

    /**
     * Whether a counter reading has arrived in this process. Before the first one (right after
     * boot) the counter restarts from 0, so a reset takes 0 as its base, not the reading kept from
     * before the reboot.
     */
    @Volatile
    private var stepSeen = false

    /**
     * Creates all six tables together the first time the database file is made.
     */
    private class DbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // msgId has no unique constraint, so duplicates are kept out only by callers looking
            // it up first with queryChatMsgByMsgId.
            db.execSQL(
                "CREATE TABLE $TABLE_CHAT (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, type TEXT, " +
                        "senderUserId TEXT, receiverId TEXT, text TEXT, fid TEXT, dur TEXT, emojiId TEXT, url TEXT, " +
                        "name TEXT, time INTEGER, filePath TEXT, videoPath TEXT, localState TEXT)"
            )
            // unRead is TEXT, NOT NULL with default '0', so callers count by parsing it to an int
            // and writing the text back.
            db.execSQL(
                "CREATE TABLE $TABLE_CONTACT (_id INTEGER PRIMARY KEY AUTOINCREMENT, ctid TEXT, userId TEXT, " +
                        "name TEXT, phoneNumber TEXT, areaCode TEXT, avatar TEXT, unRead TEXT NOT NULL DEFAULT '0')"
            )
            // type holds the ContentType ordinal worked out in insertContent and is what
            // queryContentsByType filters on; contentType keeps the text.
            db.execSQL(
                "CREATE TABLE $TABLE_CONTENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, title TEXT, " +
                        "contentType TEXT, type INTEGER, size TEXT, url TEXT, status TEXT)"
            )
            // msgId is the key updateMusic matches on, but it is not declared unique.
            db.execSQL(
                "CREATE TABLE $TABLE_MUSIC (_id INTEGER PRIMARY KEY AUTOINCREMENT, msgId TEXT, senderUserId TEXT, " +
                        "name TEXT, url TEXT, path TEXT)"
            )
            // No AUTOINCREMENT here: writeStep uses the fixed STEP_ROW id and replaces on
            // conflict, so the table keeps one row.
            db.execSQL("CREATE TABLE $TABLE_STEP (_id INTEGER PRIMARY KEY, base INTEGER NOT NULL, step INTEGER NOT NULL)")
            // One row per insertAPN call; nothing stops the same apnId from being stored twice.
            db.execSQL("CREATE TABLE $TABLE_APN (_id INTEGER PRIMARY KEY AUTOINCREMENT, apnId INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    /**
     * Built on first database use, so the application context must exist by then; lazy's default
     * locking lets only one thread create the helper.
     */
    private val helper by lazy { DbHelper(BaseApplication.getGlobalContext()) }

    /**
     * SQLiteOpenHelper opens the database on the first call, running onCreate if the file is new,
     * and returns the same open instance afterwards.
     */
    private val db: SQLiteDatabase
        get() = helper.writableDatabase

    /**
     * getColumnIndexOrThrow throws when the column is not in the cursor, so a column missing from
     * the schema fails here.
     */
    private fun Cursor.str(column: String): String? = getString(getColumnIndexOrThrow(column))

    /**
     * isNull is checked first so a NULL cell reads as null instead of a number.
     */
    private fun Cursor.long(column: String): Long? =
        getColumnIndexOrThrow(column).let { if (isNull(it)) null else getLong(it) }

    /**
     * Runs a SELECT of all columns with an optional where clause and arguments, sorted by _id
     * ascending, and maps each row with read. use closes the cursor even when read throws. No
     * match gives an empty list.
     */
    private fun <T> query(table: String, selection: String?, args: Array<String>?, read: (Cursor) -> T): List<T> {
        val result = ArrayList<T>()
        db.query(table, null, selection, args, null, null, "_id").use {
            while (it.moveToNext()) result.add(read(it))
        }
        return result
    }

    // =================================== Chat =================================== //

    private fun chatValues(entity: ChatDbDbEntity) = ContentValues().apply {
        // _id is left out, so an insert gets a new id and an update keeps the row's own.
        put("msgId", entity.msgId)
        put("type", entity.type)
        put("senderUserId", entity.senderUserId)
        put("receiverId", entity.receiverId)
        put("text", entity.text)
        put("fid", entity.fid)
        put("dur", entity.dur)
        put("emojiId", entity.emojiId)
        put("url", entity.url)
        put("name", entity.name)
        put("time", entity.time)
        put("filePath", entity.filePath)
        put("videoPath", entity.videoPath)
        put("localState", entity.localState)
    }

    private fun readChat(c: Cursor) = ChatDbDbEntity().apply {
        // long() keeps a NULL _id or time as null rather than 0.
        _id = c.long("_id")
        msgId = c.str("msgId")
        type = c.str("type")
        senderUserId = c.str("senderUserId")
        receiverId = c.str("receiverId")
        text = c.str("text")
        fid = c.str("fid")
        dur = c.str("dur")
        emojiId = c.str("emojiId")
        url = c.str("url")
        name = c.str("name")
        time = c.long("time")
        filePath = c.str("filePath")
        videoPath = c.str("videoPath")
        localState = c.str("localState")
    }

    fun queryChatMsgByMsgId(msgId: String): ChatDbDbEntity? {
        // With duplicate msgIds the row with the lowest _id is returned.
        return query(TABLE_CHAT, "msgId = ?", arrayOf(msgId), ::readChat).firstOrNull()
    }

    /**
     * Returns the new row's _id.
     */
    fun insertChatMsg(entity: ChatDbDbEntity): Long {
        // db.insert returns -1 when the row is not added, and callers store that value as the
        // entity's _id.
        return db.insert(TABLE_CHAT, null, chatValues(entity))
    }

    /**
     * Writes the entity over its row (by _id); an entity that has no row yet is inserted and gets
     * its _id.
     */
    fun updateChatMsg(entity: ChatDbDbEntity) {
        val id = entity._id
        if (id == null) {
            entity._id = insertChatMsg(entity)
            return
        }
        // Matches on _id alone; msgId is not checked, so an entity carrying another row's _id
        // overwrites that row.
        db.update(TABLE_CHAT, chatValues(entity), "_id = ?", arrayOf(id.toString()))
    }

    // =================================== Contact =================================== //

    private fun contactValues(entity: ContactDbDbEntity) = ContentValues().apply {
        put("ctid", entity.ctid)
        put("userId", entity.userId)
        put("name", entity.name)
        put("phoneNumber", entity.phoneNumber)
        put("areaCode", entity.areaCode)
        put("avatar", entity.avatar)
        put("unRead", entity.unRead)
    }

    fun queryContact(): List<ContactDbDbEntity> {
        return query(TABLE_CONTACT, null, null) { c ->
            ContactDbDbEntity().apply {
                _id = c.long("_id")
                ctid = c.str("ctid")
                userId = c.str("userId")
                name = c.str("name")
                phoneNumber = c.str("phoneNumber")
                areaCode = c.str("areaCode")
                avatar = c.str("avatar")
                // A NULL unRead reads as "0", so a caller's toInt() + 1 starts from 0.
                unRead = c.str("unRead") ?: "0"
            }
        }
    }

    /**
     * Writes the contact over the row with its userId, or adds it when there is none.
     */
    fun updateContact(entity: ContactDbDbEntity) {
        // A contact with null userId matches rows whose userId is the empty string, not NULL rows,
        // so each such save adds a new row. When several rows share a userId, all of them are
        // overwritten.
        val updated = db.update(TABLE_CONTACT, contactValues(entity), "userId = ?", arrayOf(entity.userId ?: ""))
        if (updated == 0) entity._id = db.insert(TABLE_CONTACT, null, contactValues(entity))
    }

    /**
     * The fetched contact list replaces the stored one.
     */
    fun updateContact(repo: GetWristwatchContactPersonRepo) {
        // A null list leaves the table untouched, while an empty list clears it.
        val persons: List<Person>? = repo.persons
        if (persons == null) {
            Logger.w(TAG, "updateContact: no persons")
            return
        }
        val database = db
        // The delete and the inserts run in one transaction; if anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the old list stays.
        database.beginTransaction()
        try {
            database.delete(TABLE_CONTACT, null, null)
            persons.forEach { database.insert(TABLE_CONTACT, null, contactValues(ContactDbDbEntity().from(it))) }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    // =================================== Goplay content =================================== //

    /**
     * The type column is the ContentType ordinal whose text matches contentType (-1 for none).
     */
    fun insertContent(entity: GoplayContentDbDbEntity) {
        // Example: a contentType whose text equals the third ContentType value stores 2. Unknown
        // text stores -1, which only queryContentsByType(-1) finds. Reordering ContentType changes
        // what stored numbers mean.
        val type = GoplayContentManager.ContentType.values().find { it.value == entity.contentType }?.ordinal ?: -1
        val values = ContentValues().apply {
            put("cid", entity.cid)
            put("title", entity.title)
            put("contentType", entity.contentType)
            put("type", type)
            put("size", entity.size)
            put("url", entity.url)
            put("status", entity.status)
        }
        entity._id = db.insert(TABLE_CONTENT, null, values)
    }

    fun queryContentsByType(type: Int): List<GoplayContentDbDbEntity> {
        // The type column is filtered on but is not read back into the entity.
        return query(TABLE_CONTENT, "type = ?", arrayOf(type.toString())) { c ->
            GoplayContentDbDbEntity().apply {
                _id = c.long("_id")
                cid = c.str("cid")
                title = c.str("title")
                contentType = c.str("contentType")
                size = c.str("size")
                url = c.str("url")
                status = c.str("status")
            }
        }
    }

    // =================================== Music =================================== //

    fun queryMusic(): List<MusicDbDbEntity> {
        return query(TABLE_MUSIC, null, null) { c ->
            MusicDbDbEntity().apply {
                _id = c.long("_id")
                msgId = c.str("msgId")
                senderUserId = c.str("senderUserId")
                name = c.str("name")
                url = c.str("url")
                path = c.str("path")
            }
        }
    }

    /**
     * Writes the music over the row with its msgId, or adds it when there is none.
     */
    fun updateMusic(entity: MusicDbDbEntity) {
        val values = ContentValues().apply {
            put("msgId", entity.msgId)
            put("senderUserId", entity.senderUserId)
            put("name", entity.name)
            put("url", entity.url)
            put("path", entity.path)
        }
        // As with contacts, a null msgId matches only rows whose msgId is the empty string, so it
        // adds a new row each time.
        val updated = db.update(TABLE_MUSIC, values, "msgId = ?", arrayOf(entity.msgId ?: ""))
        if (updated == 0) entity._id = db.insert(TABLE_MUSIC, null, values)
    }

    // =================================== Step =================================== //

    private fun stepRow(): Pair<Int, Int>? {
        // Returns (base, step) from the single row, or null before the first write.
        db.query(TABLE_STEP, arrayOf("base", "step"), "_id = ?", arrayOf(STEP_ROW), null, null, null).use {
            return if (it.moveToFirst()) Pair(it.getInt(0), it.getInt(1)) else null
        }
    }

    private fun writeStep(base: Int, step: Int) {
        val values = ContentValues().apply {
            // The fixed _id with CONFLICT_REPLACE overwrites the one row instead of adding
            // another.
            put("_id", STEP_ROW.toInt())
            put("base", base)
            put("step", step)
        }
        db.insertWithOnConflict(TABLE_STEP, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Keeps the step counter reading (steps since boot).
     */
    fun updateStep(step: Int) {
        // Set before the write, so a resetStep after this reading takes the stored reading as its
        // base.
        stepSeen = true
        // The base is kept, or 0 with no row yet. Example: row (1000, 1500) and reading 1600 give
        // (1000, 1600), so today's count is 600.
        writeStep(stepRow()?.first ?: 0, step)
    }

    /**
     * Starts a new day's count from the current reading.
     */
    fun resetStep() {
        // Example: after a reading in this process, row (1000, 1600) becomes (1600, 1600) and
        // today's count is 0. Before any reading in this process the row becomes (0, 0).
        val base = if (stepSeen) stepRow()?.second ?: 0 else 0
        Logger.d(TAG, "resetStep base: $base")
        writeStep(base, base)
    }

    fun queryCurrentStep(): Int {
        // 0 before any row exists; otherwise step minus base, so (1000, 1600) gives 600.
        val row = stepRow() ?: return 0
        return row.second - row.first
    }

    // =================================== APN =================================== //

    /**
     * Adds the APN to the system's carriers table; returns its row id, or -1 when it was not added.
     */
    @Suppress("DEPRECATION")
    fun insertSysApn(apn: ApnData): Long {
        val values = ContentValues().apply {
            put(Telephony.Carriers.NAME, apn.name)
            put(Telephony.Carriers.APN, apn.apn)
            put(Telephony.Carriers.MCC, apn.mcc)
            put(Telephony.Carriers.MNC, apn.mnc)
            put(Telephony.Carriers.NUMERIC, apn.numeric)
            put(Telephony.Carriers.TYPE, apn.type)
            put(Telephony.Carriers.USER, apn.user)
            put(Telephony.Carriers.PASSWORD, apn.password)
            put(Telephony.Carriers.PROXY, apn.proxy)
            put(Telephony.Carriers.PORT, apn.port)
            put(Telephony.Carriers.MMSC, apn.mmsc)
            put(Telephony.Carriers.MMSPROXY, apn.mmsProxy)
            put(Telephony.Carriers.MMSPORT, apn.mmsPort)
            put(Telephony.Carriers.AUTH_TYPE, apn.authType)
            put(Telephony.Carriers.PROTOCOL, apn.protocol)
        }
        return try {
            // Writing the carriers table needs system-level permission; a SecurityException or any
            // other failure is logged, and -1 is returned.
            val uri = BaseApplication.getGlobalContext().contentResolver.insert(Telephony.Carriers.CONTENT_URI, values)
            // parseId reads the new row's id from the last path segment of the returned URI.
            if (uri == null) -1 else ContentUris.parseId(uri)
        } catch (e: Exception) {
            Logger.e(TAG, "insertSysApn failed: $e")
            -1
        }
    }

    fun insertAPN(apnIds: ApnIds) {
        val values = ContentValues().apply { put("apnId", apnIds.apnId) }
        // Stores the id in this app's own apn table, not in the system one; the insert result is
        // not checked.
        db.insert(TABLE_APN, null, values)
    }
}
