/*
 * Stand-in for the phone's call log: a ContentProvider for authority "call_log" (path "calls",
 * columns of android.provider.CallLog.Calls) kept in an in-memory SQLite table. Register it with
 * Robolectric.setupContentProvider(CallLogProvider::class.java, "call_log"); it does not check
 * READ_CALL_LOG, the app's own check decides.
 */
package stubs.phone

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

class CallLogProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, " +
            "type INTEGER, date INTEGER, duration INTEGER)")
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query("calls", projection, selection, args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insert("calls", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update("calls", values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = db.delete("calls", selection, args)

    override fun getType(uri: Uri) = "vnd.android.cursor.dir/calls"

    companion object {
        /** Adds a call to the log as the phone would after it ends; returns its _ID. */
        fun add(ctx: android.content.Context, number: String, type: Int, date: Long, durationSec: Long, name: String? = null): Long =
            ContentUris.parseId(ctx.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
                put(CallLog.Calls.NUMBER, number); put(CallLog.Calls.CACHED_NAME, name); put(CallLog.Calls.TYPE, type)
                put(CallLog.Calls.DATE, date); put(CallLog.Calls.DURATION, durationSec)
            })!!)
    }
}
