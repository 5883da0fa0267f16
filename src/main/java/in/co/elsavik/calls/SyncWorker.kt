/*
 * Runs as a WorkManager job that first tries a daily update check whose errors are ignored, then
 * one sync pass, and turns the outcome into a WorkManager result. IOExceptions are stored as a
 * friendly message and retried; other exception types are not caught here.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        // Daily in-app update check (best-effort, never blocks sync).
        try { Updater.dailyCheck(applicationContext) } catch (_: Exception) {}
        return try {
            Sync.run(applicationContext)
            Result.success()
        } catch (e: IOException) {
            // Network/transient: record a friendly error and retry with backoff.
            Prefs.get(applicationContext).lastSyncError = friendly(e)
            Result.retry()
        } catch (e: ApiException) {
            // 429/5xx → retry; other codes → fail.
            when {
                // Auth rejections fail outright, since retrying with the same credentials would
                // give the same answer.
                e.code == 401 || e.code == 403 -> Result.failure()
                e.code == 429 || e.code >= 500 -> Result.retry()
                else -> Result.failure()
            }
        }
    }
}
