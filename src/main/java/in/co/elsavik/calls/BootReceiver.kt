/*
 * Restores scheduled work after the broadcast it receives, but does nothing unless a user is
 * logged in; both schedules are re-armed before the one-off sync is started.
 */
package `in`.co.elsavik.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Re-arms periodic sync and follow-up reminders, then syncs once. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!Prefs.get(ctx).isLoggedIn) return
        Sync.schedulePeriodic(ctx)
        Followups.schedule(ctx)
        Sync.now(ctx)
    }
}
