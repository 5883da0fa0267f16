/*
 * Keeps a local cache of follow-ups and turns it into reminders, either as exact alarms or as
 * immediate notifications. refresh and removeLocal rewrite the cached JSON array in Prefs and then
 * call schedule, which reads it back through cached. schedule also rewrites a second Prefs JSON
 * object of "id|dueMs" keys, and markNotified adds keys to it, so a given due time is notified at
 * most once.
 */
package `in`.co.elsavik.calls

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Offline follow-up reminders. Follow-ups fetched from the server are cached
 * locally and one alarm is armed per follow-up, so a reminder fires on this
 * phone even with no signal.
 */
object Followups {

    /** Cached follow-ups, soonest first (unparseable dates last). */
    fun cached(ctx: Context): List<JSONObject> {
        val arr = JSONArray(Prefs.get(ctx).followupsJson)
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) out.add(arr.getJSONObject(i))
        // sortBy is stable, so follow-ups with equal or unparseable times keep their cached order.
        out.sortBy { Fmt.parseIso(it.optString("followup_at")) ?: Long.MAX_VALUE }
        return out
    }

    /**
     * optInt returns 0 when "id" is absent, so looking up id 0 also matches entries that have no
     * id.
     */
    fun find(ctx: Context, id: Int): JSONObject? =
        cached(ctx).firstOrNull { it.optInt("id") == id }

    /** Fetch the latest follow-ups from the server, cache them, and re-arm alarms. */
    suspend fun refresh(ctx: Context) {
        val list = Api(ctx).followups()
        // The cache must be written before schedule runs, because schedule reads the list back
        // through cached rather than using this result.
        Prefs.get(ctx).followupsJson = list.toString()
        schedule(ctx)
    }

    /**
     * Drop a follow-up locally right away — or, when [keep] is set, keep it and
     * re-time it to [newAt] if given — so no server round-trip is needed.
     * Cancels the pending notification and re-arms alarms.
     */
    @Throws(JSONException::class)
    fun removeLocal(ctx: Context, id: Int, keep: Boolean, newAt: String?) {
        val prefs = Prefs.get(ctx)
        val arr = JSONArray(prefs.followupsJson)
        val out = JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Entries with other ids are copied unchanged. If several entries share the id, each
            // one is dropped or re-timed.
            if (o.optInt("id") != id) { out.put(o); continue }
            if (!keep) continue                            // not kept — drop it
            // Any space in newAt becomes 'T', so a value like "date time" is stored in the
            // 'T'-separated form.
            if (newAt != null) o.put("followup_at", newAt.replace(' ', 'T'))
            out.put(o)
        }
        prefs.followupsJson = out.toString()
        Notifier.cancel(ctx, Notifier.followupNotifId(id))
        schedule(ctx)
    }

    /**
     * Arm an exact alarm for each follow-up due within the next 7 days. The alarm
     * fires `ReminderReceiver`. Follow-ups due later are skipped. Overdue ones are
     * notified right away, once.
     *
     * `notified` ("id|dueMs") persists the notified due-times so overdue items fire
     * AT MOST ONCE across refreshes (no re-show → no repeated buzz).
     */
    fun schedule(ctx: Context) {
        val prefs = Prefs.get(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java)
        val notified = JSONObject(prefs.notifiedJson)
        val now = System.currentTimeMillis()
        val horizon = now + 7L * 24 * 3600 * 1000      // only arm reminders due within 7 days
        val keep = JSONObject()                         // rebuild, keeping only still-relevant entries

        for (r in cached(ctx)) {
            val id = r.optInt("id")
            // Follow-ups whose time does not parse get no alarm, and their key is not carried into
            // the rebuilt map.
            val at = Fmt.parseIso(r.optString("followup_at")) ?: continue

            // A key such as "12|1700000000000" ties the notified mark to the due time, so a
            // re-timed follow-up gets a new key and can notify again.
            val key = "$id|$at"
            if (notified.has(key)) keep.put(key, 1)     // remember across refreshes

            if (at <= now) {                     // overdue / due now → notify ONCE
                if (!notified.has(key)) { Notifier.followup(ctx, r); keep.put(key, 1) }
                continue
            }
            if (at >= horizon) continue          // due beyond the 7-day window → arm nothing

            // Within 7 days: arm an alarm that fires ReminderReceiver.
            val pi = alarmIntent(ctx, id, at)
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                // Revoked exact-alarm permission: degrade to inexact instead of crashing
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            }
        }
        // Keys for follow-ups that left the cache or changed time are lost here, because only keys
        // seen in this pass were copied into keep.
        prefs.notifiedJson = keep.toString()   // prunes entries for call-backs no longer needed
    }

    /**
     * The request code is the follow-up id, so each id owns one PendingIntent. Re-arming the same
     * id replaces its alarm, and FLAG_UPDATE_CURRENT refreshes the "at" extra.
     */
    private fun alarmIntent(ctx: Context, id: Int, at: Long): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, id,
            Intent(ctx, ReminderReceiver::class.java)
                .putExtra("id", id).putExtra("at", at),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Mark a due time as handled (notified) so schedule() doesn't notify it again. */
    fun markNotified(ctx: Context, id: Int, at: Long) {
        val prefs = Prefs.get(ctx)
        // The key survives the next schedule only while a cached entry still has this id and due
        // time.
        prefs.notifiedJson = JSONObject(prefs.notifiedJson).put("$id|$at", 1).toString()
    }
}
