/*
 * Handles the Done and Snooze buttons on a follow-up notification. Each button queues a follow-up
 * action for the call id in the intent, dismisses that call's notification and asks for an
 * immediate sync.
 */
package `in`.co.elsavik.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Follow-up notification buttons: Done / Snooze 1 hour. */
class ActionReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_DONE = "in.co.elsavik.calls.DONE"
        const val ACTION_SNOOZE = "in.co.elsavik.calls.SNOOZE"
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val callId = intent.getIntExtra("id", 0)
        // An id of 0 means the extra was missing, so nothing is queued or cancelled.
        if (callId == 0) return
        when (intent.action) {
            ACTION_DONE ->
                Outbox.queueFollowup(ctx, callId, "done", null, null)
            ACTION_SNOOZE ->
                Outbox.queueFollowup(ctx, callId, "rescheduled", "Snoozed 1 hour",
                    Fmt.api(System.currentTimeMillis() + 3_600_000))
        }
        Notifier.cancel(ctx, Notifier.followupNotifId(callId))
        Sync.now(ctx)
    }
}
