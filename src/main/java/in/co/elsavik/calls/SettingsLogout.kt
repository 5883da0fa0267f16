/*
 * Logs out on the server, cancels Sync work, clears Prefs and CallStore and resets lastCallLogId
 * under the sync lock before onLoggedOut runs.
 */
package `in`.co.elsavik.calls

import android.content.Context
import kotlinx.coroutines.sync.withLock

private suspend fun settingsLogout(ctx: Context, p: Prefs, onLoggedOut: () -> Unit) {
    // Local logout goes ahead even if the server call fails.
    try { Api(ctx).logout() } catch (e: Exception) { }
    Sync.cancelAll(ctx)
    Sync.mutex.withLock {
        p.logout()
        CallStore.clear(ctx)
        p.lastCallLogId = -1L
    }
    onLoggedOut()
}
