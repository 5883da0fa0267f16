/*
 * Signs in with the entered credentials, wipes local data if a different mobile logs in, then
 * stores the token, user name and companies in Prefs; any failure sets a friendly error, and busy
 * always clears.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONArray

/** Login coroutine of LoginScreen: signs in, stores the session and clears the busy flag. */
private suspend fun loginFromScreen(
    ctx: Context, p: Prefs,
    onDone: () -> Unit,
    mobile: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val d = Api(ctx).login(mobile.value, password.value)
        // A different account drops the previous user's local data.
        if (p.mobile != mobile.value) {
            p.logout(); CallStore.clear(ctx); p.lastCallLogId = -1L
        }
        p.mobile = mobile.value
        p.token = d.getString("token")
        p.userName = d.optJSONObject("user")?.optString("name").clean()
        p.companiesJson = (d.optJSONArray("companies") ?: JSONArray()).toString()
        // The password is cleared only after a successful login; on failure it stays so the user
        // can retry.
        password.value = ""
        onDone()
    } catch (e: Exception) { error.value = e.friendly() } finally { busy.value = false }
}
