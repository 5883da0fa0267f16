/*
 * Runs Robolectric tests on the follow-up screen, the outbox's local follow-up rule and reminder
 * scheduling, using the AppTest helpers (logIn, server, prefs, outbox(), work, notification).
 * Server answers are set up with server.on before a screen loads. Results are checked through
 * started activities, queued outbox entries, scheduled "sync-now" work, posted notifications and
 * the AlarmManager shadow. The outbox test needs no login, but the other two call logIn before the
 * code under test runs.
 */
package `in`.co.elsavik.calls

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.phone.PhoneRunner
import java.util.Calendar

/** Follow-up detail, reminders (alarms, once-only notice, snooze), the outbox's local rule. */
@RunWith(PhoneRunner::class)
class FollowupTest : AppTest() {
    /**
     * An empty rule, because each test launches its activities through ActivityScenario.
     */
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * Drains every activity start the shadow has recorded, so each call returns only the starts
     * made since the previous call.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test fun detailShowsHistoryDialsAndQueuesTheNextFollowup() {
        // Launched before logIn, the screen is expected to send the user to MainActivity.
        ActivityScenario.launch<FollowupActivity>(FollowupActivity.intent(app, 7)).close()
        assertTrue(started().any { it.component?.className == MainActivity::class.java.name })

        logIn()
        server.on("GET /calls/7", """{"data":{"id":7,"contact_name":"Ravi Kumar","mobile":"9811122233",
            "followup_status":"pending","followup_at":"2030-01-01T10:00:00+05:30","requirement":"50 chairs",
            "notes":[{"created_at":"2025-01-01T10:00:00+05:30","user":"Asha Rao","action":"comment","note":"Asked for a quote"}]}}""")
        val sc = ActivityScenario.launch<FollowupActivity>(FollowupActivity.intent(app, 7))
        ui.waitText("Asked for a quote")
        ui.onNodeWithText("Ravi Kumar").assertExists()
        ui.onNodeWithText("50 chairs").assertExists()
        // The note's history line joins its parts with " · " and shows the "comment" action as
        // "Note".
        ui.onNodeWithText("· Asha Rao · Note", substring = true).assertExists()

        // Discards the starts made so far, so the single() below sees only the dial intent.
        started()
        ui.onNodeWithText("Call now").performScrollTo().performClick()
        val dial = started().single()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9811122233", dial.data.toString())

        ui.onNodeWithText("Your comment").performScrollTo().performTextInput("Wants 60 now")
        ui.onNodeWithText("Save comment").performScrollTo()  // the column (the chips' row is above it), then the row
        ui.onNodeWithText("Tomorrow 10 AM").performScrollTo().performClick()
        ui.onNodeWithText("Save & follow up").performScrollTo().performClick()
        sc.onActivity { assertTrue(it.isFinishing) }
        // Rebuilt the same way as the "Tomorrow 10 AM" chip (next day, 10:00:00), then compared
        // through Fmt.api so both sides share one format.
        val tomorrow10 = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        }.timeInMillis
        // A single entry carries the comment, the "rescheduled" action and the new time together.
        val e = outbox().single()
        assertEquals("followup 7 rescheduled Wants 60 now " + Fmt.api(tomorrow10),
            listOf("op", "id", "action", "note", "followup_at").joinToString(" ") { e.getString(it) })
        assertEquals(1, work("sync-now").size)
    }

    @Test fun queuedFollowupActionAppliesToTheCachedListAtOnce() {
        prefs.followupsJson = """[{"id":7,"followup_at":"2030-01-01T10:00:00"},{"id":8,"followup_at":"2030-01-02T10:00:00"}]"""
        // "done" removes id 7 from the cached list at once, before any upload.
        Outbox.queueFollowup(app, 7, "done", null, null)
        assertEquals(listOf(8), Followups.cached(app).map { it.optInt("id") })
        // "rescheduled" keeps id 8 but takes the new time; the space form "2030-02-03 11:30:00" is
        // read back as "2030-02-03T11:30:00".
        Outbox.queueFollowup(app, 8, "rescheduled", null, "2030-02-03 11:30:00")
        assertEquals("2030-02-03T11:30:00", Followups.find(app, 8)!!.getString("followup_at"))
        // A "comment" with a null time keeps the time set by the earlier reschedule.
        Outbox.queueFollowup(app, 8, "comment", "Busy", null)
        assertEquals("2030-02-03T11:30:00", Followups.find(app, 8)!!.getString("followup_at"))
        // The outbox still holds all three actions in the order they were queued.
        assertEquals(listOf("done", "rescheduled", "comment"), outbox().map { it.getString("action") })
    }

    @Test fun remindersNotifyOnceFireOnTimeAndSnooze() {
        logIn()
        val now = System.currentTimeMillis()
        fun fu(id: Int, at: Long) = JSONObject().put("id", id).put("contact_name", "Client $id")
            .put("followup_at", Fmt.api(at).replace(' ', 'T'))
        // Due an hour ago, in an hour, and in eight days.
        prefs.followupsJson = arr(fu(1, now - 3_600_000), fu(2, now + 3_600_000), fu(3, now + 8 * 86_400_000L)).toString()
        Followups.schedule(app)
        // The overdue one is posted at once. Only one alarm is set, for id 2, so the one eight
        // days out gets none.
        assertNotNull(notification(Notifier.followupNotifId(1)))
        assertNull(notification(Notifier.followupNotifId(2)))
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(1, am.scheduledAlarms.size)

        // After the user dismisses it, scheduling again does not repost it.
        app.getSystemService(NotificationManager::class.java).cancel(Notifier.followupNotifId(1))
        Followups.schedule(app)
        assertNull(notification(Notifier.followupNotifId(1)))

        // Firing the remaining alarm posts id 2's reminder.
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        ShadowLooper.idleMainLooper()
        val n = notification(Notifier.followupNotifId(2))!!
        assertEquals("Follow up: Client 2", n.extras.getCharSequence("android.title").toString())
        // Snooze should queue a reschedule about one hour ahead of now; the check allows 60 s of
        // drift.
        n.actions.first { it.title == "Snooze 1 hour" }.actionIntent.send()
        ShadowLooper.idleMainLooper()
        val e = outbox().single()
        assertEquals("rescheduled", e.getString("action"))
        assertTrue(Math.abs(Fmt.parseIso(e.getString("followup_at"))!! - now - 3_600_000) < 60_000)
        assertNull(notification(Notifier.followupNotifId(2)))
        assertEquals(1, work("sync-now").size)

        // Moved beyond the window since: the alarm still armed for the old time shows nothing.
        Outbox.queueFollowup(app, 2, "rescheduled", null, Fmt.api(now + 8 * 86_400_000L))
        // The alarm still armed for the old time fires, but nothing is posted.
        am.fireAlarm(am.peekNextScheduledAlarm()!!)
        ShadowLooper.idleMainLooper()
        assertNull(notification(Notifier.followupNotifId(2)))
    }
}
