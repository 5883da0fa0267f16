/*
 * Formats epoch-millis for the server and the UI, and parses server timestamps back into millis.
 * The four formatters share the object's lock through @Synchronized. api uses Locale.US so the
 * wire format never follows the device language, while the display formats follow the device
 * locale.
 */
package `in`.co.elsavik.calls

import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Fmt {
    // SimpleDateFormat is stateful + not thread-safe, so serialise access with a lock.
    private val api = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val show = SimpleDateFormat("dd MMM, h:mm a", Locale.getDefault())
    private val day = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
    private val time = SimpleDateFormat("h:mm a", Locale.getDefault())

    @Synchronized fun api(ms: Long): String = api.format(Date(ms))
    @Synchronized fun show(ms: Long): String = show.format(Date(ms))
    @Synchronized fun day(ms: Long): String = day.format(Date(ms))
    @Synchronized fun time(ms: Long): String = time.format(Date(ms))

    fun parseIso(s: String?): Long? {
        if (s.isNullOrBlank() || s == "null") return null
        // First tries an ISO string with an offset. If that fails, a space-separated local
        // timestamp is rewritten to ISO form and read in the device time zone. Anything else
        // yields null.
        return try {
            OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (_: Exception) {
            try {
                LocalDateTime.parse(s.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            } catch (_: Exception) { null }
        }
    }

    /**
     * For example, 3725 seconds gives "1h 2m", because seconds are dropped once a full hour is
     * reached.
     */
    fun duration(sec: Long): String = when {
        sec <= 0 -> "0s"
        sec < 60 -> "${sec}s"
        sec < 3600 -> "${sec / 60}m ${sec % 60}s"
        else -> "${sec / 3600}h ${(sec % 3600) / 60}m"
    }

    /** Friendly relative time: "Today 2:30 PM" / "Yesterday 9:10 AM" / "Tomorrow 9:10 AM" / "22 May, 9:10 AM". */
    fun relative(ms: Long): String {
        // Midnight at the start of the current local day. Each of the three windows below is
        // 86,400,000 ms wide and is measured from it.
        val today = Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis(); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        return when {
            ms >= today && ms < today + 86_400_000 -> "Today " + time(ms)
            ms >= today - 86_400_000 && ms < today -> "Yesterday " + time(ms)
            ms >= today + 86_400_000 && ms < today + 2 * 86_400_000 -> "Tomorrow " + time(ms)
            else -> show(ms)
        }
    }
}
