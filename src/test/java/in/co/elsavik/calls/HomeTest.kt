/*
 * Runs Robolectric UI tests on the three MainActivity tabs, picked by the "tab" extra: 0 for
 * calls, 1 for follow-ups and 2 for settings. Each test first stubs the phone's call log with
 * CallLogProvider, the saved server entries with CallStore, and the server with server.on. It then
 * checks what the list shows or which activity and permission request a tap starts. The tall
 * screen qualifier lets most rows lay out without scrolling, so their vertical positions can be
 * compared.
 */
package `in`.co.elsavik.calls

import android.Manifest
import android.content.Intent
import android.provider.CallLog
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.phone.CallLogProvider
import stubs.phone.PhoneRunner

/** The calls list, the follow-ups tab and settings. */
@RunWith(PhoneRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HomeTest : AppTest() {
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * Fixed once per test instance, so every timestamp in a test is measured from the same moment.
     */
    private val now = System.currentTimeMillis()
    /**
     * Substring match over all nodes, so it answers false rather than failing when nothing or
     * several nodes match.
     */
    private fun has(t: String) = ui.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * fetchSemanticsNode fails unless exactly one node matches, so each name compared must appear
     * once; a smaller top value means higher on screen.
     */
    private fun top(t: String) = ui.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top
    private fun home(tab: Int) = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", tab))

    @Test fun callsListMergesFiltersAndLeadsToNotes() {
        logIn(); grantCallLog()
        // Calls 60 min, 30 min, 10 min and 5 days ago; the outgoing one has no name, so its number
        // is shown.
        val meera = CallLogProvider.add(app, "9000000001", CallLog.Calls.INCOMING_TYPE, now - 60 * 60_000, 120, "Meera")
        val out = CallLogProvider.add(app, "9000000002", CallLog.Calls.OUTGOING_TYPE, now - 30 * 60_000, 45)
        CallLogProvider.add(app, "9000000003", CallLog.Calls.MISSED_TYPE, now - 10 * 60_000, 0, "Kiran")
        CallLogProvider.add(app, "9000000004", CallLog.Calls.INCOMING_TYPE, now - 5 * 86_400_000L, 60, "Old Caller")
        // A saved manual entry from 20 minutes ago that does not appear in the phone log.
        CallStore.putServer(app, arr(JSONObject().put("id", 40).put("device_call_id", "m1").put("mobile", "9111")
            .put("contact_name", "Walk-in Ravi").put("direction", "manual").put("called_at", Fmt.api(now - 20 * 60_000))))
        PendingNotes.add(app, listOf(PhoneLog.byId(app, meera)!!))
        // Queues the outgoing call's create, which gives "1 waiting to upload" and the "Waiting"
        // mark.
        Outbox.queueCall(app, PhoneLog.byId(app, out)!!)
        prefs.lastSyncAt = now; prefs.lastSyncError = "9111: rejected"

        home(0).use {
            ui.waitText("Meera")
            // Phone log and saved entries, newest first; older than 3 days only after "Show more".
            assertTrue(top("Kiran") < top("Walk-in Ravi") && top("Walk-in Ravi") < top("9000000002") && top("9000000002") < top("Meera"))
            assertFalse(has("Old Caller"))
            assertTrue(has("1 waiting to upload") && has("9111: rejected") && has("Synced Today"))
            ui.onNodeWithText("Waiting").assertExists()
            ui.onNodeWithText("Show more").performClick()
            ui.waitText("Old Caller")

            ui.onNodeWithText("Call type").performClick()
            ui.onNodeWithText("Missed").performClick()
            ui.waitText("Kiran")
            assertFalse(has("Meera") || has("Walk-in Ravi"))

            // The single pending note from Meera's call gives the singular text; the tap must
            // start an activity with the "queue" extra set to true.
            ui.onNodeWithText("1 call needs a note").performClick()
            assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("queue", false))
        }
    }

    /**
     * With no grantCallLog, PhoneLog returns empty lists, so Meera is missing while the saved
     * entry and the hint still show.
     */
    @Test fun callsListWithoutCallLogPermissionShowsSavedEntriesAndTheHint() {
        logIn()
        CallLogProvider.add(app, "9000000001", CallLog.Calls.INCOMING_TYPE, now - 60_000, 30, "Meera")
        CallStore.putServer(app, arr(JSONObject().put("id", 41).put("mobile", "9222").put("contact_name", "Walk-in Ravi")
            .put("direction", "manual").put("called_at", Fmt.api(now - 60_000))))
        home(0).use {
            ui.waitText("Walk-in Ravi")
            assertTrue(has("Allow Call log permission"))
            assertFalse(has("Meera"))
        }
    }

    @Test fun followupsArePulledKeptOfflineMarkedByDueTimeAndSearchable() {
        logIn()
        fun f(id: Int, name: String, dueMs: Long) = JSONObject().put("id", id).put("contact_name", name).put("mobile", "98$id")
            .put("direction", "incoming").put("called_at", Fmt.api(now - 2 * 86_400_000L)).put("followup_at", Fmt.api(dueMs))
            .put("followup_status", "pending").put("attempts", 0)
        // One follow-up is an hour overdue and one is due in 3 days; the history stub holds two
        // closed items.
        server.on("GET /calls/followups/pending", """{"data":${arr(f(7, "Kiran", now - 3_600_000), f(8, "Lata", now + 3 * 86_400_000L))}}""")
        server.on("GET /calls/followups/history", """{"data":[{"id":9,"contact_name":"Om","status":"done"},
            {"id":10,"contact_name":"Priya","title":"Pump","status":"closed"}]}""")
        home(1).use {
            ui.waitText("Lata")
            // Due an hour ago: Overdue; due in 3 days (though called 2 days ago): no mark.
            ui.onAllNodesWithText("Overdue").assertCountEquals(1)
            // The pulled list is saved to prefs, which the failed refresh below falls back to.
            assertTrue(prefs.followupsJson.contains("Kiran"))

            // A 500 answer on refresh must keep the saved list on screen and show the fallback
            // note.
            server.on("GET /calls/followups/pending", 500, """{"message":"Server down"}""")
            ui.onNodeWithText("Refresh").performClick()
            ui.waitText("(showing the saved list)")
            assertTrue(has("Kiran"))

            ui.onNodeWithText("History").performClick()
            ui.waitText("Priya")
            // Lower-case "pump" must match the title "Pump" and hide Om; waitUntil allows the
            // filter to apply after typing.
            ui.onNodeWithText("Search").performTextInput("pump")
            ui.waitUntil(5_000) { !has("Om") }
            assertTrue(has("Priya"))
        }
    }

    @Test fun settingsShowTheAccountAndOpenWhatTheJobsNeed() {
        logIn()
        home(2).use { scenario ->
            assertTrue(has("Asha Rao") && has("9876543210") && has("Acme Traders"))
            // One tap must turn automatic upload off.
            ui.onNodeWithText("Upload calls automatically").performScrollTo().performClick()
            assertFalse(prefs.autoUpload)

            ui.onNodeWithText("Sync now").performScrollTo().performClick()
            assertEquals(1, work("sync-now").size)

            ui.onNodeWithText("Allow").performScrollTo().performClick()
            scenario.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                assertTrue(Manifest.permission.READ_CALL_LOG in asked.requestedPermissions)
                // Answers the request with -1 (PERMISSION_DENIED) for every permission, so the
                // test goes on with the permission still refused.
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
            }
            // Each button must start its settings screen, checked by the intent's action.
            for ((label, action) in listOf("Open app settings" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                "Turn off battery optimisation" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                "Allow display over other apps" to Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
                ui.onNodeWithText(label).performScrollTo().performClick()
                assertEquals(action, shadowOf(app).nextStartedActivity.action)
            }
        }
    }
}
