/*
 * Runs as a WorkManager job that compares the device call log with a watermark kept in Prefs, then
 * hands each new call to Outbox, PendingNotes, Notifier and Sync in that order. Callers schedule
 * it through enqueue, which keeps one pending run under a unique name.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Catch-up pass over the call log: finds calls newer than the persisted
 * watermark, queues them for upload (when auto-upload is on) and raises
 * the after-call note prompt for attended calls.
 */
class AfterCallWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        val p = Prefs.get(app)
        // Returning success rather than retry means WorkManager does not run the job again until
        // enqueue is called again.
        if (!p.isLoggedIn || !PhoneLog.allowed(app)) return Result.success()

        // First ever run: start exactly at "now" — never import history.
        if (p.lastCallLogId < 0) p.lastCallLogId = PhoneLog.latestId(app) - 1

        val fresh = PhoneLog.after(app, p.lastCallLogId)
        if (fresh.isEmpty()) return Result.success()
        // The watermark becomes the largest id in the batch before anything is handed on. For
        // example, ids 41, 43 and 42 leave it at 43, so the next pass asks PhoneLog for entries
        // after 43.
        p.lastCallLogId = fresh.maxOf { it.id }

        if (p.autoUpload) fresh.forEach { Outbox.queueCall(app, it) }

        // Attended calls are kept as pending notes; the newest one stored
        // gets the prompt. Then sync right away.
        val promptable = fresh.filter { it.attended }
        val stored = PendingNotes.add(app, promptable)
        stored.maxByOrNull { it.id }?.let { Notifier.askForNote(app, it) }
        Sync.now(app)

        return Result.success()
    }

    companion object {
        /** Debounced entry point: replaces any pending run and waits 2 s. */
        fun enqueue(ctx: Context) {
            // REPLACE resets the 2 s delay on every call. Three calls to enqueue within one second
            // give a single run about 2 s after the third.
            val req = OneTimeWorkRequest.Builder(AfterCallWorker::class.java)
                .setInitialDelay(2, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(
                "after-call", ExistingWorkPolicy.REPLACE, req
            )
        }
    }
}
