/*
 * Posts the app's notifications: caller info while a call rings (1001), the note prompt after a
 * call, follow-up reminders with Done / Snooze buttons, the login-needed notice and the update
 * notice. Taps open the matching screen through immutable PendingIntents.
 */
package `in`.co.elsavik.calls

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed ids 1001 to 1004 and the follow-up ids from followupNotifId share one id space, so posting
 * with an id replaces whatever is shown under it.
 */
object Notifier {
    /**
     * Each Builder names one of these channels. On Android 8 and later, a notification whose
     * channel was never created is not shown, so createChannels must run first.
     */
    private const val CH_CALLS = "calls"
    private const val CH_FOLLOWUPS = "followups"
    private const val CH_GENERAL = "general"

    /**
     * Public, unlike the other fixed ids, so it can be passed to cancel from outside this object.
     */
    const val CALLER_INFO = 1001
    private const val LOGIN_NEEDED = 1002
    private const val UPDATE = 1003
    private const val AFTER_CALL = 1004

    /**
     * Creating a channel that already exists leaves the importance the user chose unchanged.
     */
    fun createChannels(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            NotificationChannel(CH_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_FOLLOWUPS, "Follow-up reminders", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_GENERAL, "Account and updates", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    /**
     * Follow-up 7 gets id 100007.
     */
    fun followupNotifId(id: Int) = 100_000 + id

    fun cancel(ctx: Context, id: Int) = NotificationManagerCompat.from(ctx).cancel(id)

    /**
     * The request code keeps intents apart, because extras are not compared when matching.
     * FLAG_UPDATE_CURRENT then swaps in the newest extras. addFlags changes the passed intent
     * itself.
     */
    private fun activity(ctx: Context, code: Int, i: Intent): PendingIntent =
        PendingIntent.getActivity(ctx, code, i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun post(ctx: Context, id: Int, b: NotificationCompat.Builder) {
        // Without POST_NOTIFICATIONS the system drops it; nothing else to do.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()) } catch (_: SecurityException) {}
    }

    /** The company's recent calls with this number, shown while it rings or is on the line. */
    fun callerInfo(ctx: Context, number: String, history: JSONArray) {
        // History is kept in array order; the first line becomes the collapsed text.
        val calls = (0 until history.length()).map { history.getJSONObject(it) }
        // The first non-empty contact_name in the history is used, otherwise the raw number.
        val name = calls.map { clean(it.optString("contact_name")) }.firstOrNull { it.isNotEmpty() } ?: number
        // Empty parts are dropped before joining. For example, an unparsable called_at, staff
        // "Asha" and only title "Quote" give "Asha · Quote".
        val lines = calls.map { c ->
            listOf(
                Fmt.parseIso(c.optString("called_at"))?.let { Fmt.relative(it) }.orEmpty(),
                clean(c.optString("staff")),
                listOf(c.optString("category"), c.optString("title"), c.optString("requirement"), c.optString("comment"))
                    .map { clean(it) }.firstOrNull { it.isNotEmpty() }.orEmpty(),
            ).filter { it.isNotEmpty() }.joinToString(" · ")
        }
        // The fixed id means each ringing call replaces the previous caller card. With empty
        // history, the title is the number and the text is empty.
        post(ctx, CALLER_INFO, NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_phone_white)
            .setContentTitle(name)
            .setContentText(lines.firstOrNull().orEmpty())
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL))
    }

    /** A follow-up reminder; [alarm] when its alarm went off (it then alerts as a reminder). */
    fun followup(ctx: Context, f: JSONObject, alarm: Boolean = false) {
        // A missing id reads as 0, giving notification id 100000.
        val id = f.optInt("id")
        val name = clean(f.optString("contact_name")).ifEmpty { f.optString("mobile") }
        val due = Fmt.parseIso(f.optString("followup_at"))?.let { Fmt.relative(it) }.orEmpty()
        val what = listOf(f.optString("title"), f.optString("requirement"), f.optString("comment"))
            .map { clean(it) }.firstOrNull { it.isNotEmpty() }.orEmpty()
        // Codes 2*id and 2*id+1 keep each follow-up's Done and Snooze apart from other follow-ups'
        // buttons; id 7 uses 14 and 15, id 8 uses 16 and 17.
        fun action(a: String, code: Int) = PendingIntent.getBroadcast(ctx, code,
            Intent(ctx, ActionReceiver::class.java).setAction(a).putExtra("id", id),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        post(ctx, followupNotifId(id), NotificationCompat.Builder(ctx, CH_FOLLOWUPS)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Follow up: $name")
            .setContentText(listOf(due, what).filter { it.isNotEmpty() }.joinToString(" · "))
            .setContentIntent(activity(ctx, followupNotifId(id), FollowupActivity.intent(ctx, id)))
            .addAction(0, "Done", action(ActionReceiver.ACTION_DONE, 2 * id))
            .addAction(0, "Snooze 1 hour", action(ActionReceiver.ACTION_SNOOZE, 2 * id + 1))
            .setCategory(if (alarm) NotificationCompat.CATEGORY_REMINDER else NotificationCompat.CATEGORY_EVENT)
            .setPriority(if (alarm) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true))
    }

    fun loginNeeded(ctx: Context) {
        post(ctx, LOGIN_NEEDED, NotificationCompat.Builder(ctx, CH_GENERAL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Please log in again")
            .setContentText("Your session has ended. Calls are kept until you log in.")
            .setContentIntent(activity(ctx, LOGIN_NEEDED, Intent(ctx, MainActivity::class.java)))
            .setAutoCancel(true))
    }

    /**
     * The "check_update" extra makes MainActivity open with an update check.
     */
    fun updateAvailable(ctx: Context, versionName: String) {
        post(ctx, UPDATE, NotificationCompat.Builder(ctx, CH_GENERAL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Update available")
            .setContentText("Version $versionName of ${ctx.getString(R.string.app_name)} is ready to install.")
            .setContentIntent(activity(ctx, UPDATE,
                Intent(ctx, MainActivity::class.java).putExtra("check_update", true)))
            .setAutoCancel(true))
    }

    /** Asks for a note on a finished call; with the pop-up on and overlay permission, opens it at once. */
    fun askForNote(ctx: Context, call: PhoneCall) {
        // One intent serves both the notification tap and the direct start below.
        val open = NoteActivity.intent(ctx, call.id)
        post(ctx, AFTER_CALL, NotificationCompat.Builder(ctx, CH_CALLS)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle("Add a note: " + (call.name?.takeIf { it.isNotBlank() } ?: call.number))
            .setContentText(dirLabel(call.direction) + " · " + Fmt.relative(call.date) + " · " + Fmt.duration(call.durationSec))
            .setContentIntent(activity(ctx, AFTER_CALL, open))
            .setAutoCancel(true))
        // The notification stays posted either way; the screen opens at once only when both the
        // setting and overlay permission allow it.
        if (Prefs.get(ctx).popupAfterCall && Settings.canDrawOverlays(ctx)) {
            ctx.startActivity(Intent(open).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Removes the note prompt by its fixed id.
     */
    fun cancelAfterCall(ctx: Context) = cancel(ctx, AFTER_CALL)
}
