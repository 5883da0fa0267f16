/*
 * Sends the phone's broadcasts to the app and checks what its receivers and workers do after a
 * call ends, while a number is ringing, and after a reboot. After each broadcast the send helper
 * idles the main looper, so the receivers have run before any assertion. Work they enqueue is then
 * driven with runWork or read back with work. Call-log rows go through the stub CallLogProvider
 * with times relative to now, which is captured once per test instance.
 */
package `in`.co.elsavik.calls

import android.app.AlarmManager
import android.app.Notification
import android.content.Intent
import android.provider.CallLog.Calls
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import stubs.phone.CallLogProvider
import stubs.phone.PhoneRunner

/** After-call capture, caller info, and after a reboot. */
@RunWith(PhoneRunner::class)
class PhoneEventsTest : AppTest() {
    private val now = System.currentTimeMillis()

    private fun send(i: Intent) { app.sendBroadcast(i); ShadowLooper.idleMainLooper() }
    private fun phone(state: String, number: String? = null) = send(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))
    private fun log(number: String, type: Int, date: Long, sec: Long) = CallLogProvider.add(app, number, type, date, sec)

    @Test fun afterACallItIsQueuedAndANoteAsked() {
        logIn(); grantCallLog()
        ShadowSettings.setCanDrawOverlays(true)
        // An older call from an hour back, which must not be taken as the latest call.
        log("9000000001", Calls.INCOMING_TYPE, now - 3_600_000, 60)
        // The newest row, two minutes old; its id must become lastCallLogId and the only queued
        // dcid.
        val id = CallLogProvider.add(app, "+91 98765 43210", Calls.INCOMING_TYPE, now - 120_000, 95, "Ravi")
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        // The idle broadcast enqueues the after-call work, and runWork meets its constraints and
        // delay, then waits for it to finish.
        runWork("after-call")

        assertEquals(id, prefs.lastCallLogId)
        assertEquals(listOf("$id"), outbox().map { it.getString("dcid") })
        assertEquals(listOf(id), PendingNotes.list(app).map { it.id })
        assertNotNull(notification(1004))
        val note = shadowOf(app).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, note.component!!.className)
        // With drawing over other apps allowed, the note screen is started directly for the new
        // call.
        assertEquals(id, note.getLongExtra("call_log_id", 0))
        assertEquals(1, work("sync-now").size)
    }

    @Test fun onlyNewConversationsOweANote() {
        logIn(); grantCallLog()
        // Around t: a missed call and an outgoing call, both 0 s long, then an answered incoming
        // call at t lasting 60 s. An outgoing call follows 290 s after that call ends (at t+350 s,
        // ending at t+380 s), and an incoming call 301 s after the outgoing one ends.
        val t = now - 7_200_000
        log("9876543210", Calls.MISSED_TYPE, t - 600_000, 0)
        log("9876543210", Calls.OUTGOING_TYPE, t - 300_000, 0)
        val first = log("+91 98765 43210", Calls.INCOMING_TYPE, t, 60)
        log("098765-43210", Calls.OUTGOING_TYPE, t + 60_000 + 290_000, 30)   // 4 min 50 s after the end
        val later = log("9876543210", Calls.INCOMING_TYPE, t + 380_000 + 301_000, 20)
        // after(app, 0) reads the rows after id 0; the test expects add to return only the calls
        // it newly queued.
        val added = PendingNotes.add(app, PhoneLog.after(app, 0)).map { it.id }
        // The numbers are written in different formats but count as one caller. The expected list
        // holds only first and later: the 0 s rows owe nothing, a 290 s gap keeps the outgoing
        // call in the first conversation, and a 301 s gap starts a new one.
        assertEquals(listOf(first, later), added)
        assertEquals(added, PendingNotes.list(app).map { it.id })
    }

    @Test fun ringingShowsTheCallerUntilIdle() {
        logIn()
        // The lookup reply behind the caller notification; the test expects its entry's
        // contact_name as the title.
        server.on("GET /calls", """{"data":[{"contact_name":"Meera Shah","called_at":"2024-05-01 10:00:00",
            "staff":"Asha Rao","title":"Price list"}]}""")
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210")
        // Polls, because the notification only appears once the server has answered.
        val n = waitFor("caller info") { notification(1001) }
        assertEquals("Meera Shah", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val url = server.sent("GET /calls").single().first.requestUrl!!
        // The ringing number is sent unchanged as mobile, with a limit of 3.
        assertEquals("3", url.queryParameter("limit"))
        assertEquals("+919876543210", url.queryParameter("mobile"))
        phone(TelephonyManager.EXTRA_STATE_IDLE)
        assertNull(notification(1001))
    }

    @Test fun afterRebootSyncAndRemindersAreReArmed() {
        val am = app.getSystemService(AlarmManager::class.java)
        // While logged out, a reboot schedules no sync work and sets no alarm.
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(work("sync-periodic").isEmpty() && work("sync-now").isEmpty())
        assertNull(shadowOf(am).peekNextScheduledAlarm())

        logIn()
        // Two days ahead, rounded down to whole seconds because the API time text has no
        // milliseconds, so the alarm time can equal due exactly.
        val due = (now + 2 * 86_400_000L) / 1000 * 1000
        prefs.followupsJson = """[{"id":7,"mobile":"9876543210","followup_at":"${Fmt.api(due)}"}]"""
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, work("sync-periodic").size)
        assertEquals(1, work("sync-now").size)
        assertEquals(due, shadowOf(am).peekNextScheduledAlarm()!!.triggerAtTime)
    }
}
