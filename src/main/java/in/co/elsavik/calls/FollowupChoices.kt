/*
 * Supplies reminder times for a follow-up, either as ready-made quick picks or through a date
 * dialog followed by a time dialog. options mixes offsets from the current instant with fixed
 * calendar slots built by at. pick chains a DatePickerDialog into a TimePickerDialog and reports a
 * single epoch-millis value.
 */
package `in`.co.elsavik.calls

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import java.util.Calendar

// One source of truth for "when do you want to be reminded?".

object FollowupChoices {

    /**
     * Moves today's local date by daysFromToday and sets the clock to hour:00:00.000, so at(1, 10)
     * is tomorrow at 10 AM.
     */
    private fun at(daysFromToday: Int, hour: Int): Long {
        val c = Calendar.getInstance()
        c.add(Calendar.DAY_OF_YEAR, daysFromToday)
        c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** Quick-pick options as (label, timestamp). Relative options anchor to *now*. */
    fun options(): List<Pair<String, Long>> {
        val now = System.currentTimeMillis()
        val out = mutableListOf<Pair<String, Long>>()
        out += "In 10 min" to (now + 10 * 60_000L)
        out += "In 1 hour" to (now + 60 * 60_000L)
        out += "In 6 hours" to (now + 6 * 60 * 60_000L)
        // The evening slot is only offered before 4 PM, so when it is shown it is at least two
        // hours away.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 16) out += "This evening 6 PM" to at(0, 18)
        out += "Tomorrow 10 AM" to at(1, 10)
        out += "In 3 days" to at(3, 10)
        out += "Next week" to at(7, 10)
        return out
    }

    /** Open a date+time picker (defaults to tomorrow, hour 10) and return the chosen epoch-millis. */
    fun pick(ctx: Context, initial: Long? = null, onPicked: (Long) -> Unit) {
        val cal = Calendar.getInstance()
        // With no initial value, the date starts on tomorrow and the time at 10. Otherwise both
        // start from initial.
        if (initial != null) cal.timeInMillis = initial else cal.add(Calendar.DAY_OF_YEAR, 1)
        DatePickerDialog(ctx, { _, y, m, d ->
            TimePickerDialog(ctx, { _, hh, mm ->
                cal.set(y, m, d, hh, mm, 0)
                // Year, month and day come from the date dialog, hour and minute from the time
                // dialog, and seconds are set to zero.
                onPicked(cal.timeInMillis)
            }, if (initial == null) 10 else cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show()
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).apply {
            // Backing the minimum off by one second keeps today selectable, while earlier days are
            // blocked.
            datePicker.minDate = System.currentTimeMillis() - 1000
        }.show()
    }
}
