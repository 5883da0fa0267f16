/*
 * Handles due follow-up alarms by showing a notification through Notifier and then recording that
 * follow-up and time as notified through Followups.
 */
package `in`.co.elsavik.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Fires when a follow-up is due. The alarm carries (id, at-millis): we only show
// it if that reading still matches the local store — so rescheduling a follow-up
// keeps a stale alarm from firing.
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Missing extras read as 0; an unknown id or an unparsable time ends silently.
        val id = intent.getIntExtra("id", 0)
        val at = intent.getLongExtra("at", 0L)
        val fu = Followups.find(ctx, id) ?: return
        val cur = Fmt.parseIso(fu.optString("followup_at")) ?: return
        if (cur == at) {                       // still current → show it
            Notifier.followup(ctx, fu, true)
            Followups.markNotified(ctx, id, at)
        }
    }
}
