/*
 * Two suspend functions run sign-in and sign-out against Api and keep Prefs, CallStore and
 * PendingNotes matched to the current account. performLogin reports through the Compose state
 * holders it is given and always clears busy. performLogout ignores server errors, so local state
 * is wiped either way.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray

// The session actions (login / logout). Both reset the per-device call state
// when the account changes or ends.

/** Signs in; a different mobile than before starts from a clean call state. */
internal suspend fun performLogin(
    ctx: Context,
    p: Prefs,
    onDone: () -> Unit,
    mobile: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = Api(ctx).login(mobile.value, password.value)
        // Another mobile on this install: drop the previous account's
        // session, cached calls, pending notes and call-log cursor.
        if (p.mobile != mobile.value) {
            p.logout()
            CallStore.clear(ctx)
            PendingNotes.clear(ctx)
            p.lastCallLogId = -1L
        }
        p.mobile = mobile.value
        p.token = r.getString("token")
        p.userName = clean(r.optJSONObject("user")?.optString("name"))
        p.companiesJson = (r.optJSONArray("companies") ?: JSONArray()).toString()
        password.value = ""
        onDone()
    } catch (e: Exception) {
        error.value = friendly(e)
    } finally {
        busy.value = false
    }
}

/** Logs out of the server, cancels sync, and resets all per-device call state. */
internal suspend fun performLogout(ctx: Context, p: Prefs, onLoggedOut: () -> Unit) {
    try { Api(ctx).logout() } catch (_: Exception) {}
    Sync.cancelAll(ctx)
    // Under the sync lock, so a run still going cannot write the old account back afterwards.
    Sync.mutex.withLock {
        p.logout()
        CallStore.clear(ctx)
        PendingNotes.clear(ctx)
        p.lastCallLogId = -1L
    }
    onLoggedOut()
}
