/*
 * Runs sync against the test server and checks how the outbox drains. Creates go in one batch to
 * POST /calls, while detail patches and follow-ups go to routes of their own call. After that,
 * categories, recent calls and pending follow-ups are pulled into Prefs and CallStore. Each test
 * queues entries through Outbox, sets the server's answers, then runs the sync-now work,
 * SyncWorker directly for its Result, or Sync.run. It then inspects the outbox, the server-id map
 * and lastSyncError.
 */
package `in`.co.elsavik.calls

import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.phone.PhoneRunner

/** Sync: uploads (batch, patch, follow-up), pulls, and its error paths. */
@RunWith(PhoneRunner::class)
class SyncTest : AppTest() {
    private val now = System.currentTimeMillis()
    /**
     * The call id doubles as its age in minutes (id 11 started 11 minutes ago); every call lasts
     * 40 seconds.
     */
    private fun call(id: Long, number: String) = PhoneCall(id, number, "Ravi", "incoming", now - id * 60_000, 40)
    /**
     * Builds and runs SyncWorker in place, so its Result can be compared with success, retry or
     * failure.
     */
    private fun doWork() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    /** Echoes ids 200 + device_call_id for the sent calls. */
    private fun echo(body: String) = JSONObject(body).getJSONArray("calls").let { c ->
        val data = List(c.length()) { c.getJSONObject(it).getString("device_call_id") }
            .joinToString(",") { """{"id":${200 + it.toInt()},"device_call_id":"$it","mobile":"x"}""" }
        // For example, device_call_id 11 comes back as id 211; the tests then expect that id from
        // serverIdFor.
        TestServer.json(200, """{"data":[$data]}""")
    }

    @Test fun syncNowUploadsTheOutboxThenPullsTheLists() {
        logIn()
        Outbox.queueCall(app, call(11, "9876500011"))
        Outbox.queueCall(app, call(12, "9876500012"))
        // Details for call 7, known on the server as 70, are queued as a patch; the follow-up
        // targets server id 80 with action done and note Spoke.
        Outbox.queueDetails(app, "7", 70, JSONObject(), JSONObject().put("title", "Quote"))
        Outbox.queueFollowup(app, 80, "done", "Spoke", null)
        server.on("POST /calls") { _, body -> echo(body) }
        server.on("POST /calls/70", """{"data":{"id":70}}""")
        server.on("POST /calls/80/followup", """{"message":"ok"}""")
        server.on("GET /calls/categories", """{"data":[{"id":3,"name":"Sales"}],"caller_types":[{"key":"dealer"}]}""")
        server.on("GET /calls", """{"data":[{"id":90,"device_call_id":"55","mobile":"9000000000"}]}""")
        server.on("GET /calls/followups/pending", """{"data":[{"id":81,"followup_at":"2099-01-01 10:00:00"}]}""")
        // The update check gets a 404, yet the sync work is still expected to succeed.
        server.on("GET /app/version.json", 404, "{}")

        Sync.now(app)
        assertEquals(WorkInfo.State.SUCCEEDED, runWork("sync-now").state)
        assertEquals(0, outbox().size)
        assertEquals(1, server.sent("GET /app/version.json").size)
        // Both creates go up in a single batch.
        assertEquals(2, JSONObject(server.sent("POST /calls").single().second).getJSONArray("calls").length())
        val (patch, patchBody) = server.sent("POST /calls/70").single()
        // The patch travels as a POST and names PATCH both in a header and as _method in the body.
        assertEquals("PATCH", patch.getHeader("X-HTTP-Method-Override"))
        assertEquals("PATCH", JSONObject(patchBody).getString("_method"))
        assertEquals("Quote", JSONObject(patchBody).getString("title"))
        JSONObject(server.sent("POST /calls/80/followup").single().second).let {
            assertEquals("done", it.getString("action")); assertEquals("Spoke", it.getString("note"))
        }
        assertEquals(211, prefs.serverIdFor("11"))
        assertEquals(212, prefs.serverIdFor("12"))
        assertTrue(prefs.categoriesJson.contains("Sales"))
        assertTrue(prefs.callerTypesJson.contains("dealer"))
        assertTrue(prefs.followupsJson.contains("81"))
        // The pulled call 55 and the uploaded call 11 both end up in the local store.
        assertNotNull(CallStore.get(app, "55"))
        assertNotNull(CallStore.get(app, "11"))
        assertTrue(prefs.lastSyncAt > 0)
        assertEquals("", prefs.lastSyncError)
    }

    @Test fun authAndBusyAnswersKeepTheOutbox() {
        logIn()
        Outbox.queueCall(app, call(11, "9876500011"))
        server.on("POST /calls", 401, """{"message":"Unauthenticated."}""")
        // A 401 fails the work, clears the token, records the message, posts notification 1002 and
        // keeps the queued call.
        assertEquals(Result.failure(), doWork())
        assertEquals("", prefs.token)
        assertEquals("Unauthenticated.", prefs.lastSyncError)
        assertNotNull(notification(1002))
        assertEquals(1, outbox().size)

        logIn()
        server.on("POST /calls", 429, """{"message":"Too Many Attempts."}""")
        // A 429 asks for a retry and keeps the call queued.
        assertEquals(Result.retry(), doWork())
        assertEquals(1, outbox().size)

        // A busy server during the patch replay keeps the patch too.
        server.on("POST /calls") { _, body -> echo(body) }
        Outbox.queueDetails(app, "7", 70, JSONObject(), JSONObject().put("title", "Quote"))
        server.on("POST /calls/70", 503, """{"message":"Service Unavailable"}""")
        assertEquals(Result.retry(), doWork())
        assertEquals(listOf("patch"), outbox().map { it.getString("op") })
        assertEquals("Service Unavailable", prefs.lastSyncError)
    }

    @Test fun rejectedRecordsAreReportedAndFinished() {
        logIn()
        server.pulls()
        Outbox.queueCall(app, call(21, "9876500021"))
        Outbox.queueCall(app, call(22, "0000"))
        Outbox.queueDetails(app, "7", 70, JSONObject(), JSONObject().put("status", "bogus"))
        // A 422 with partial data: call 21 is accepted as 221, while error key 1, the second call
        // in the batch, names the missing mobile.
        server.on("POST /calls", 422, """{"message":"The given data was invalid.",
            "data":[{"id":221,"device_call_id":"21"}],"errors":{"1":["The mobile field is required."]}}""")
        server.on("POST /calls/70", 422, """{"message":"The given data was invalid.",
            "errors":{"status":["The selected status is invalid."]}}""")
        runBlocking { Sync.run(app) }
        assertEquals(0, outbox().size)
        assertEquals(221, prefs.serverIdFor("21"))
        assertEquals(null, prefs.serverIdFor("22"))
        // Rejected creates are reported as number then reason, and patch reasons follow on their
        // own line; all three entries leave the outbox.
        assertEquals("0000: The mobile field is required.\nThe selected status is invalid.", prefs.lastSyncError)
    }

    /** Past 1000 mappings the oldest call-log id goes, also once the ids gain a digit. */
    @Test fun theServerIdMapDropsTheOldestCallsFirst() {
        logIn()
        server.pulls()
        // Fills the map with 1000 entries, ids 2 to 1001, so adding 1002 goes past the limit.
        for (i in 2..1001) prefs.putServerId("$i", i)
        Outbox.queueCall(app, call(1002, "9876501002"))
        server.on("POST /calls") { _, body -> echo(body) }
        runBlocking { Sync.run(app) }
        assertEquals(1202, prefs.serverIdFor("1002"))
        assertEquals(null, prefs.serverIdFor("2"))
        // Call 10 survives, which rules out ordering by string, where "10" sorts before "2".
        assertEquals(10, prefs.serverIdFor("10"))
    }

    /** Details saved while the create is uploading ride on a second upload; the first one's id sticks. */
    @Test fun aCreateEditedDuringItsUploadStaysQueued() {
        logIn()
        server.pulls()
        Outbox.queueCall(app, call(31, "9876500031"))
        Outbox.queueCall(app, call(32, "9876500032"))
        var second: List<JSONObject>? = null
        // During the first batch a detail edit for call 31 is queued mid-upload; during the
        // second, the test records the outbox as it stood at that point.
        server.on("POST /calls") { _, body ->
            if (server.sent("POST /calls").size == 1)
                Outbox.queueDetails(app, "31", null, JSONObject(), JSONObject().put("title", "Edited"))
            else second = outbox()
            echo(body)
        }
        runBlocking { Sync.run(app) }
        val kept = second!!.single()
        // The kept entry carries call 31's server id 231 from the first answer.
        assertEquals(231, kept.getInt("id"))
        assertEquals("Edited", kept.getJSONObject("body").getString("title"))
        // The second batch resends only call 31, with the edited title.
        val resent = JSONObject(server.sent("POST /calls")[1].second).getJSONArray("calls")
        assertEquals(1, resent.length())
        assertEquals("Edited", resent.getJSONObject(0).getString("title"))
        assertEquals(0, outbox().size)
    }
}
