/*
 * Drives the note screen through Robolectric and the Compose test rule, and checks what each save
 * writes to CallStore, the outbox and the pending-note list. Every test starts logged in, with
 * call-log permission and two categories in prefs. The call helper plants a call in the phone's
 * log and can queue it as pending. The test then opens NoteActivity on that id, fills fields by
 * their labels, and reads the results back from Prefs, CallStore and WorkManager. saveRules also
 * calls noteFields and saveNote directly, to pin down how creates and patches merge and how the
 * one-hour edit limit works.
 */
package `in`.co.elsavik.calls

import android.content.Intent
import android.provider.CallLog
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.phone.CallLogProvider
import stubs.phone.PhoneRunner
import java.time.LocalDate

/** A note after a call, a manual entry, and the note screen's save rules. */
@RunWith(PhoneRunner::class)
class NoteTest : AppTest() {
    /**
     * The rule launches no activity; ActivityScenario starts them in each test, and the rule only
     * finds and drives their Compose nodes.
     */
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * The followup_at value expected from the "Tomorrow 10 AM" choice: the local date one day
     * ahead at 10:00:00, so a run on day D expects "D+1 10:00:00".
     */
    private val tomorrow10 = "${LocalDate.now().plusDays(1)} 10:00:00"

    @Before fun session() {
        logIn(); grantCallLog()
        // Ids 3 and 4 make the category dropdown offer Sales and Support; the first test expects
        // that picking Support uploads category_id 4.
        prefs.categoriesJson = """[{"id":3,"name":"Sales"},{"id":4,"name":"Support"}]"""
    }

    /** An attended incoming call [minutes] old in the phone's log, waiting for a note when [pending]. */
    private fun call(name: String, number: String, minutes: Long, pending: Boolean = true): Long {
        // The call started [minutes] ago (10 gives now minus 600,000 ms) and lasted 95 seconds;
        // NoteActivity and PendingNotes both key on the row id returned here.
        val id = CallLogProvider.add(app, number, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - minutes * 60_000, 95, name)
        // Reads the row back through PhoneLog, so the pending entry is built from the same
        // PhoneCall the app would read; the !! fails the test at once if the row is not found.
        if (pending) PendingNotes.add(app, listOf(PhoneLog.byId(app, id)!!))
        return id
    }

    private fun open(i: Intent) = ActivityScenario.launch<NoteActivity>(i)
    /**
     * Checks that the activity finished itself after a save or close, then closes the scenario so
     * the next launch starts fresh.
     */
    private fun finished(s: ActivityScenario<*>) { s.onActivity { assertTrue("finishing", it.isFinishing) }; s.close() }
    private fun type(label: String, text: String) = ui.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * Scrolls first, so a field or button below the visible part of the form is brought into view
     * before it is clicked.
     */
    private fun click(text: String) = ui.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The caller's name as the heading, told apart from the clickable chip with the same name in
     * the strip of pending calls.
     */
    private fun header(name: String) = ui.onNode(hasText(name) and !hasClickAction())
    /**
     * Keeps the list's order, because the assertions compare these ids as ordered lists.
     */
    private fun pendingIds() = PendingNotes.list(app).map { it.id }
    /**
     * Compares with JUnit's assertEquals and uses the key as the message; an Int expectation
     * matches a JSON Integer but not a Long or a String.
     */
    private fun assertHas(o: JSONObject, vararg kv: Pair<String, Any>) = kv.forEach { (k, v) -> assertEquals(k, v, o.get(k)) }

    @Test fun noteAfterACallIsSavedQueuedAndCloses() {
        val id = call("Ravi Kumar", "9812345670", 10)
        val s = open(NoteActivity.intent(app, id))
        type("Caller type", "lead")
        // The Category dropdown is the clickable node inside the Category field; clicking it opens
        // the menu from which Support is picked.
        ui.onNode(hasClickAction() and hasAnyAncestor(hasText("Category"))).performClick()
        ui.onNodeWithText("Support").performClick()
        type("Product/Service/Ref no", "Printer P200")
        type("Requirement", "Two units")
        type("Comment", "Wants a quote")
        click("Add follow-up"); click("Tomorrow 10 AM")
        click("Save")
        finished(s)

        // The local copy keeps the category name and stores the product field as title, while the
        // upload body below carries category_id 4 instead.
        assertHas(CallStore.get(app, "$id")!!, "followup_status" to "pending", "caller_type" to "lead",
            "category" to "Support", "title" to "Printer P200", "comment" to "Wants a quote")
        val e = outbox().single()
        assertHas(e, "op" to "create", "dcid" to "$id")
        assertHas(e.getJSONObject("body"), "mobile" to "9812345670", "caller_type" to "lead", "category_id" to 4,
            "title" to "Printer P200", "requirement" to "Two units", "comment" to "Wants a quote",
            "status" to "follow", "followup_at" to tomorrow10)
        // Saving removes the call from the pending notes and enqueues exactly one sync-now work to
        // upload it.
        assertTrue(pendingIds().isEmpty())
        assertEquals(1, work("sync-now").size)
    }

    @Test fun closeKeepsADraftTheStripMovesAndSkipDrops() {
        val a = call("Ravi Kumar", "9812345670", 10)
        val b = call("Meena Shah", "9898989898", 30)
        val s = open(NoteActivity.intent(app, a))
        type("Comment", "Call back about the quote")
        // Closing keeps the typed comment as a draft and leaves both calls pending; the expected
        // order puts the 30-minute-old call before the 10-minute-old one.
        ui.onNodeWithContentDescription("Close (keeps it for later)").performClick()
        finished(s)
        assertEquals(listOf(b, a), pendingIds())

        open(NoteActivity.intent(app, a))
        // Reopening the same call restores the draft into the Comment field.
        ui.onNode(hasText("Comment") and hasText("Call back about the quote")).assertExists()
        header("Ravi Kumar").assertExists()
        // Tapping the other caller in the strip switches the screen to that call.
        ui.onNode(hasText("Meena Shah") and hasClickAction()).performClick()
        header("Meena Shah").assertExists()

        // Skip drops only the shown call from the pending list and returns to the remaining one,
        // whose draft survived the switch.
        click("Skip")
        assertEquals(listOf(a), pendingIds())
        header("Ravi Kumar").assertExists()
        ui.onNode(hasText("Comment") and hasText("Call back about the quote")).assertExists()
    }

    @Test fun manualEntryIsUploadedAsManual() {
        // Tapping Add entry starts NoteActivity with no call_log_id; Robolectric records that
        // start instead of performing it, so the test launches the recorded intent itself.
        ActivityScenario.launch(MainActivity::class.java).use { ui.onNodeWithText("Add entry").performClick() }
        val i = shadowOf(app).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, i.component!!.className)
        assertFalse(i.hasExtra("call_log_id"))
        val s = open(i)
        type("Mobile number", "9123456780"); type("Name", "Walk-in Ramesh"); type("Comment", "Asked for the price list")
        click("Save")
        finished(s)
        val body = outbox().single().getJSONObject("body")
        // With no call behind it, the entry is sent with direction manual and status done, and
        // carries a device_call_id of its own.
        assertHas(body, "direction" to "manual", "mobile" to "9123456780", "contact_name" to "Walk-in Ramesh",
            "comment" to "Asked for the price list", "status" to "done")
        val dcid = body.getString("device_call_id")

        server.pulls()
        // Replies with the first sent call echoed back under server id 51, which lets the sync map
        // the manual entry's device id to 51.
        server.on("POST /calls") { _, req ->
            val c = JSONObject(req).getJSONArray("calls").getJSONObject(0)
            TestServer.json(200, JSONObject().put("data", arr(JSONObject(c.toString()).put("id", 51))).toString())
        }
        runBlocking { Sync.run(app) }
        assertEquals("manual", JSONObject(server.sent("POST /calls").single().second).getJSONArray("calls").getJSONObject(0).get("direction"))
        assertEquals(0, outbox().size)
        assertEquals(51, prefs.serverIdFor(dcid))
    }

    @Test fun saveRules() {
        // The caller type comes back trimmed and lowercased; with no follow-up the status is done
        // and there is no followup_at key at all.
        val done = noteFields(app, " Lead ", 0, "", "", "Sent the brochure", null)
        assertHas(done, "status" to "done", "caller_type" to "lead")
        assertFalse(done.has("followup_at"))

        // A known server id gets a patch; two saves before upload share one create.
        prefs.putServerId("p1", 77)
        // p1 already maps to server id 77, so this save is queued as a patch on that id.
        saveNote(app, "p1", null, null, JSONObject().put("device_call_id", "p1"), done)
        val create = JSONObject().put("device_call_id", "p2").put("mobile", "9000000002")
        saveNote(app, "p2", null, null, create, done)
        // p2 has no server id yet, so the second save merges into the queued create: the body
        // shows category 3 and the later comment and keeps the mobile from the first save, with
        // one entry per call.
        saveNote(app, "p2", null, null, create, noteFields(app, "", 3, "", "", "Second thoughts", null))
        val (patch, created) = outbox()
        assertHas(patch, "op" to "patch", "id" to 77, "dcid" to "p1")
        assertHas(created, "op" to "create", "dcid" to "p2")
        assertHas(created.getJSONObject("body"), "mobile" to "9000000002", "category_id" to 3, "comment" to "Second thoughts")
        assertEquals(2, outbox().size)

        // Saved details of a call over an hour old are read-only; a follow-up is still added.
        prefs.saveOutbox(JSONArray())
        // The call is 120 minutes old, past the one-hour window, and not pending, so the screen
        // opens on a call that is already saved.
        val id = call("Old Caller", "9876501234", 120, pending = false)
        // The saved details shown read-only, and server id 90 that the follow-up is sent to.
        CallStore.putLocal(app, "$id", noteFields(app, "client", 3, "Printer", "", "Wants a quote", null), PhoneLog.byId(app, id)!!.toApi())
        prefs.putServerId("$id", 90)
        val s = open(NoteActivity.intent(app, id))
        ui.onNodeWithText("Saved details can be changed only within 1 hour of the call. You can still add a follow-up.").assertExists()
        listOf("Caller type", "Category", "Product/Service/Ref no", "Requirement", "Comment").forEach { ui.onNodeWithText(it).assertIsNotEnabled() }
        click("Add follow-up"); click("Tomorrow 10 AM")
        click("Save follow-up")
        finished(s)
        // Only a followup op on id 90 with action reopened is queued; the stored comment is
        // unchanged, and only the local follow-up status turns pending.
        assertHas(outbox().single(), "op" to "followup", "id" to 90, "action" to "reopened", "followup_at" to tomorrow10)
        assertHas(CallStore.get(app, "$id")!!, "followup_status" to "pending", "comment" to "Wants a quote")
    }
}
