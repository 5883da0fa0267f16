/*
 * Keeps the login session, user settings, cached server lists and upload bookkeeping in one
 * encrypted preferences file, reached through a single shared instance from get(). Each property
 * reads or writes its own key directly, so there is no in-memory copy to go stale, and missing
 * keys fall back to empty strings, zero or "[]"/"{}" JSON. The outbox and the device-to-server id
 * map are stored as whole JSON strings that callers read, change and write back. Those accessors
 * are synchronized on the instance so that such updates do not interleave.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONArray
import org.json.JSONObject

/** Single source of truth for server URL, token, and the offline upload outbox. */
class Prefs private constructor(private val sp: SharedPreferences) {

    // Fixed server (BuildConfig.SERVER_URL); not changeable from the app.
    val server: String get() = BuildConfig.SERVER_URL

    /**
     * The ?: "" turns a null stored value into an empty string, and an empty token makes
     * isLoggedIn false.
     */
    var token: String
        get() = sp.getString("token", "") ?: ""
        set(v) { sp.edit { putString("token", v) } }

    var userName: String
        get() = sp.getString("user_name", "") ?: ""
        set(v) { sp.edit { putString("user_name", v) } }

    var mobile: String
        get() = sp.getString("mobile", "") ?: ""
        set(v) { sp.edit { putString("mobile", v) } }

    /**
     * 0 means no company has been chosen, and isLoggedIn requires a value above zero.
     */
    var companyId: Int
        get() = sp.getInt("company_id", 0)
        set(v) { sp.edit { putInt("company_id", v) } }

    var companyName: String
        get() = sp.getString("company_name", "") ?: ""
        set(v) { sp.edit { putString("company_name", v) } }

    /** JSON array of the companies available to this user. */
    var companiesJson: String
        get() = sp.getString("companies", "[]") ?: "[]"
        set(v) { sp.edit { putString("companies", v) } }

    var autoUpload: Boolean
        get() = sp.getBoolean("auto_upload", true)
        set(v) { sp.edit { putBoolean("auto_upload", v) } }

    var popupAfterCall: Boolean
        get() = sp.getBoolean("popup_after_call", true)
        set(v) { sp.edit { putBoolean("popup_after_call", v) } }

    // Phone CallLog._ID of the newest call handled. -1 = not initialised yet.
    var lastCallLogId: Long
        get() = sp.getLong("last_call_log_id", -1L)
        set(v) { sp.edit { putLong("last_call_log_id", v) } }

    /** Whether device alarms are used for call-back reminders. */
    var followupAlarm: Boolean
        get() = sp.getBoolean("followup_alarm", true)
        set(v) { sp.edit { putBoolean("followup_alarm", v) } }

    // Epoch ms of the last update check.
    var lastUpdateCheck: Long
        get() = sp.getLong("last_update_check", 0L)
        set(v) { sp.edit { putLong("last_update_check", v) } }

    // Whether we've already asked for location permission.
    var locationAsked: Boolean
        get() = sp.getBoolean("location_asked", false)
        set(v) { sp.edit { putBoolean("location_asked", v) } }

    // Status of the last sync.
    var lastSyncAt: Long
        get() = sp.getLong("last_sync_at", 0L)
        set(v) { sp.edit { putLong("last_sync_at", v) } }
    var lastSyncError: String
        get() = sp.getString("last_sync_error", "") ?: ""
        set(v) { sp.edit { putString("last_sync_error", v) } }

    // Cached server call-categories.
    var categoriesJson: String
        get() = sp.getString("categories", "[]") ?: "[]"
        set(v) { sp.edit { putString("categories", v) } }

    // Cached caller types.
    var callerTypesJson: String
        get() = sp.getString("caller_types", "[]") ?: "[]"
        set(v) { sp.edit { putString("caller_types", v) } }

    /** Local cache of resolved call reminders. */
    var followupHistoryJson: String
        get() = sp.getString("followup_history", "[]") ?: "[]"
        set(v) { sp.edit { putString("followup_history", v) } }

    // Scheduled call-back reminders (JSON array).
    var followupsJson: String
        get() = sp.getString("followups", "[]") ?: "[]"
        set(v) { sp.edit { putString("followups", v) } }

    // Which reminders the device has already notified about (JSON object).
    var notifiedJson: String
        get() = sp.getString("notified", "{}") ?: "{}"
        set(v) { sp.edit { putString("notified", v) } }

    /**
     * server is a constant non-empty string, so in practice the result depends only on the token
     * and companyId.
     */
    val isLoggedIn: Boolean
        get() = token.isNotEmpty() && companyId > 0 && server.isNotEmpty()

    fun logout() {
        sp.edit {
            // All keys are removed in one edit, so unsent outbox entries, reminders and id
            // mappings go with the session. userName, mobile, the toggles, lastCallLogId and the
            // cached categories are kept.
            remove("token"); remove("company_id"); remove("company_name")
            remove("companies")
            remove("outbox"); remove("server_ids"); remove("followups"); remove("notified")
        }
    }

    // ---- Outbox (locally-captured calls waiting to upload) ----
    @Synchronized fun outbox(): JSONArray = JSONArray(sp.getString("outbox", "[]"))
    /**
     * This overwrites the whole stored array, so callers must pass the full array from outbox()
     * with their changes, not just the new entries.
     */
    @Synchronized fun saveOutbox(a: JSONArray) { sp.edit { putString("outbox", a.toString()) } }

    // ---- device_call_id <-> server id ----
    @Synchronized fun serverIds(): JSONObject =
        JSONObject(sp.getString("server_ids", "{}") ?: "{}")

    @Synchronized fun putServerId(deviceCallId: String, serverId: Int) {
        // Putting a key that already exists replaces its id, so re-mapping the same call never
        // grows the map.
        val map = serverIds().apply { put(deviceCallId, serverId) }
        // Bound the map: once it grows past 1000, drop the lowest (oldest) call-log ids.
        if (map.length() > 1000) {
            // The keys are copied to a list first so that removing them does not disturb
            // iteration. Call-log ids sort as numbers, so "9" comes before "10"; other keys sort
            // last and stay. For example, with 1003 entries take(3) drops three keys and leaves
            // exactly 1000.
            for (k in map.keys().asSequence().toList().sortedBy { it.toLongOrNull() ?: Long.MAX_VALUE }.take(map.length() - 1000)) {
                map.remove(k)
            }
        }
        sp.edit { putString("server_ids", map.toString()) }
    }

    fun serverIdFor(deviceCallId: String): Int? {
        // optInt gives 0 for a missing key, and any id not above zero is reported as null.
        val id = serverIds().optInt(deviceCallId, 0)
        return if (id > 0) id else null
    }

    companion object {
        @Volatile private var instance: Prefs? = null

        /**
         * The fast path skips the lock once the instance exists. The second check inside the lock
         * stops two threads from each building one, and applicationContext avoids holding onto an
         * Activity.
         */
        fun get(ctx: Context): Prefs = instance ?: synchronized(this) {
            instance ?: Prefs(open(ctx.applicationContext)).also { instance = it }
        }

        /**
         * Values live in EncryptedSharedPreferences (Android-Keystore-backed AES).
         * If opening fails, wipe the file and recreate it empty.
         */
        private fun open(ctx: Context): SharedPreferences {
            fun create(): SharedPreferences {
                val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                // AES256_SIV encrypts key names deterministically, so the same name always finds
                // the same stored entry. Values use AES256_GCM.
                return EncryptedSharedPreferences.create(
                    ctx, "elsavik_secure", key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
            return try {
                create()
            } catch (e: Exception) {
                // Deleting the file loses every stored value, so the user comes back logged out
                // with an empty outbox. If the second create() fails, that error propagates to
                // get().
                ctx.deleteSharedPreferences("elsavik_secure")
                create()
            }
        }
    }
}
