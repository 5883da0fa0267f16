/*
 * Reads the phone's call log (CallLog.Calls) through the ContentResolver into PhoneCall. Nothing is
 * read without READ_CALL_LOG: the readers then answer empty.
 */
package `in`.co.elsavik.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog

object PhoneLog {
    private val projection = arrayOf(
        CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
        CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
    )

    fun allowed(ctx: Context): Boolean =
        ctx.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED

    /** The newest call-log _ID, 0 when the log is empty. */
    fun latestId(ctx: Context): Long =
        query(ctx, null, null, "${CallLog.Calls._ID} DESC", 1).firstOrNull()?.id ?: 0L

    /** Calls with an _ID above [id], oldest first. */
    fun after(ctx: Context, id: Long): List<PhoneCall> =
        query(ctx, "${CallLog.Calls._ID} > ?", arrayOf(id.toString()), "${CallLog.Calls._ID} ASC")

    /** Calls made since [sinceMs], newest first, at most [limit]. */
    fun recent(ctx: Context, sinceMs: Long, limit: Int): List<PhoneCall> =
        query(ctx, "${CallLog.Calls.DATE} >= ?", arrayOf(sinceMs.toString()), "${CallLog.Calls.DATE} DESC", limit)

    fun byId(ctx: Context, id: Long): PhoneCall? =
        query(ctx, "${CallLog.Calls._ID} = ?", arrayOf(id.toString()), null, 1).firstOrNull()

    private fun query(ctx: Context, sel: String?, args: Array<String>?, sort: String?, limit: Int = Int.MAX_VALUE): List<PhoneCall> {
        if (!allowed(ctx)) return emptyList()
        val out = mutableListOf<PhoneCall>()
        ctx.contentResolver.query(CallLog.Calls.CONTENT_URI, projection, sel, args, sort)?.use { c ->
            while (out.size < limit && c.moveToNext()) {
                out += PhoneCall(
                    id = c.getLong(0),
                    number = c.getString(1).orEmpty(),
                    name = c.getString(2),
                    direction = when (c.getInt(3)) {
                        CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                        CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> "missed"
                        else -> "incoming"
                    },
                    date = c.getLong(4),
                    durationSec = c.getLong(5),
                )
            }
        }
        return out
    }
}
