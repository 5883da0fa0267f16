/*
 * Reacts to phone-state broadcasts for a logged-in user. When a number is ringing or off-hook, it
 * asks the server for that caller's history and posts a caller-info notification. When the phone
 * goes idle, it clears that notification and queues after-call processing. Two process-wide fields
 * remember the number already looked up and the previous state, so repeated broadcasts for the
 * same call don't trigger a second lookup.
 */
package `in`.co.elsavik.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Picks up call state. On RINGING/OFFHOOK we use goAsync() to keep the broadcast alive and query
 * the server for caller details, showing a "caller info" notification.
 * On IDLE we schedule the after-call prompt.
 */
class CallReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        if (!Prefs.get(ctx).isLoggedIn) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val incoming = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)

        when (state) {
            TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK -> {
                // shownFor stops a second lookup when RINGING and then OFFHOOK arrive for the same
                // number.
                if (!incoming.isNullOrBlank() && shownFor != incoming) {
                    shownFor = incoming
                    val pr = goAsync()
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // The 6-second cap limits how long the goAsync() broadcast stays
                            // pending. Any API exception becomes null, so no notification is shown
                            // and finish() still runs.
                            val hist = withTimeoutOrNull(6000) {
                                try { Api(ctx).history(incoming, 3, 5000) } catch (_: Exception) { null }
                            }
                            if (hist != null && hist.length() > 0) {
                                Notifier.callerInfo(ctx, incoming, hist)
                            }
                        } finally { pr.finish() }
                    }
                }
            }
            TelephonyManager.EXTRA_STATE_IDLE -> {
                val wasCalling = lastState != TelephonyManager.EXTRA_STATE_IDLE
                // The caller-info notification is cancelled only when leaving a call or after one
                // was shown for a number, but AfterCallWorker is enqueued on every IDLE broadcast.
                if (wasCalling || shownFor != null) {
                    shownFor = null
                    Notifier.cancel(ctx, Notifier.CALLER_INFO)
                }
                // Look at the just-finished call and prompt for it.
                AfterCallWorker.enqueue(ctx)
            }
        }
        // This is stored only after handling, so the IDLE branch compares against the state before
        // this broadcast.
        lastState = state
    }

    companion object {
        @Volatile private var shownFor: String? = null
        @Volatile private var lastState: String = TelephonyManager.EXTRA_STATE_IDLE
    }
}
