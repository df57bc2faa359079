package com.prinodex.commonservice.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Stand-in for the system telephony provider's APN table (content://telephony/carriers), which
 * the host lacks: rows kept in memory under increasing _ids; a query answers the row of the _id
 * in the uri, or every row.
 */
class CarriersProvider : ContentProvider() {
    private val rows = ArrayList<ContentValues>()

    override fun onCreate() = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        row.put("_id", rows.size + 1L)
        rows.add(row)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val id = uri.lastPathSegment?.toLongOrNull()
        val found = rows.filter { id == null || it.getAsLong("_id") == id }
        val columns = projection ?: found.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
