/*
 * Pushes locally queued call changes to the server and then refreshes local categories, calls and
 * follow-ups from it. The work runs either on demand or every 15 minutes through WorkManager, in
 * both cases only with a network connection. During a run, created calls are uploaded first in
 * batches, then patches and follow-up actions are replayed one at a time, and then server lists
 * are pulled. Rejected records are gathered into the stored last-sync error. A 401, 429 or 5xx
 * response aborts the run and leaves the remaining entries queued.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Uploads queued outbox entries, then pulls categories, calls and follow-ups.
 * Runs are serialized by a mutex, which logout also holds while it clears the stores.
 */
object Sync {
    internal val mutex = Mutex()

    fun now(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // APPEND_OR_REPLACE chains this request after any unfinished "sync-now" work, or starts a
        // new chain if that work failed or was cancelled.
        WorkManager.getInstance(ctx).enqueueUniqueWork("sync-now", ExistingWorkPolicy.APPEND_OR_REPLACE, req)
    }

    fun schedulePeriodic(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an existing schedule alone, so calling this at every start does not reset
        // the 15-minute timer.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "sync-periodic", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    suspend fun run(ctx: Context) {
        mutex.withLock {
            val prefs = Prefs.get(ctx)
            // withLock is inline, so this return leaves run itself and the lock is still released.
            if (!prefs.isLoggedIn) return
            val api = Api(ctx)
            val rejected = mutableListOf<String>()

            try {
                // 1) Flush creates in batches of up to 200
                while (true) {
                    val batch = mutableListOf<JSONObject>()
                    // Each pass reads the outbox again, and the loop ends only when no create
                    // entries remain, so the finish call below is what moves it forward.
                    val ob = prefs.outbox()
                    for (i in 0 until ob.length()) {
                        val op = ob.getJSONObject(i)
                        if (op.optString("op") == "create") batch.add(op)
                        if (batch.size == 200) break
                    }
                    if (batch.isEmpty()) break

                    // Only the bodies are sent, in batch order, so server error keys such as "3"
                    // point back to batch[3].
                    val arr = JSONArray().apply { batch.forEach { put(it.getJSONObject("body")) } }
                    val resp = try {
                        api.uploadCalls(arr)
                    } catch (e: ApiException) {
                        // Whole-request failures: keep the batch queued
                        if (e.code == 401 || e.code == 403 || e.code == 429 || e.code >= 500) throw e
                        // Other rejections are reported against the batch and it is finished
                        JSONObject().put("data", JSONArray())
                            .put("errors", JSONObject().put("0", JSONArray().put(e.message)))
                    }

                    val serverMap = HashMap<String, Int>()
                    val data = resp.optJSONArray("data") ?: JSONArray()
                    CallStore.putServer(ctx, data)
                    for (i in 0 until data.length()) {
                        val d = data.getJSONObject(i)
                        val dcid = d.optString("device_call_id")
                        // optString turns a JSON null into the text "null", so both that and a
                        // missing key are skipped.
                        if (dcid.isNotEmpty() && dcid != "null") {
                            serverMap[dcid] = d.getInt("id")
                            prefs.putServerId(dcid, d.getInt("id"))
                        }
                    }
                    // Errors are keyed by the record's index inside this batch
                    resp.optJSONObject("errors")?.let { errs ->
                        for (k in errs.keys()) {
                            // Keys that are not numbers are ignored, and an index outside the
                            // batch gives "?" as the mobile.
                            val idx = k.toIntOrNull() ?: continue
                            val op = batch.getOrNull(idx)
                            val mobile = op?.getJSONObject("body")?.optString("mobile") ?: "?"
                            val msg = errs.optJSONArray(k)?.optString(0) ?: "rejected"
                            rejected.add("$mobile: $msg")
                        }
                    }
                    // Every create in the batch is finished, including rejected ones, with uid
                    // mapped to its body text and the server ids keyed by device_call_id.
                    Outbox.finish(ctx, batch.associate { it.getString("uid") to it.getJSONObject("body").toString() }, serverMap)
                }

                // 2) Patches and follow-ups
                val ob = prefs.outbox()
                for (i in 0 until ob.length()) {
                    val op = ob.getJSONObject(i)
                    val uid = op.getString("uid")
                    try {
                        when (op.optString("op")) {
                            "patch" -> api.updateCall(op.getInt("id"), op.getJSONObject("body"))
                            "followup" -> api.followUp(
                                op.getInt("id"), op.getString("action"),
                                op.optString("note").takeIf { !op.isNull("note") },
                                op.optString("followup_at").takeIf { !op.isNull("followup_at") },
                            )
                            else -> continue
                        }
                        Outbox.finish(ctx, mapOf(uid to null), emptyMap())
                    } catch (e: ApiException) {
                        // 403 and other 4xx codes fall through here, so the entry is removed
                        // instead of staying queued.
                        if (e.code == 401 || e.code == 429 || e.code >= 500) throw e
                        // Other rejections: drop to avoid wedging the queue
                        rejected.add(e.message ?: "Rejected")
                        Outbox.finish(ctx, mapOf(uid to null), emptyMap())
                    }
                }

                // 3) Pull authoritative lists
                try {
                    val resp = api.categories()
                    val cats = resp.optJSONArray("data") ?: JSONArray()
                    prefs.categoriesJson = cats.toString()
                    resp.optJSONArray("caller_types")?.let { prefs.callerTypesJson = it.toString() }
                } catch (e: ApiException) { if (e.code == 401) throw e }
                try { CallStore.putServer(ctx, api.myCalls()) } catch (e: ApiException) { if (e.code == 401) throw e }
                Followups.refresh(ctx)

                prefs.lastSyncAt = System.currentTimeMillis()
                // Rejections are joined one per line and cut to 500 characters.
                prefs.lastSyncError = rejected.joinToString("\n").take(500)
            } catch (e: ApiException) {
                val msg = e.message ?: "Error ${e.code}"
                prefs.lastSyncError = msg
                if (e.code == 401) Notifier.loginNeeded(ctx)
                // The error is saved and, for a 401, the user is told to log in before the
                // exception reaches the caller.
                throw e
            }
        }
    }

    /**
     * This cancels all of the app's WorkManager work, not only the two sync names.
     */
    fun cancelAll(ctx: Context): Operation = WorkManager.getInstance(ctx).cancelAllWork()
}
