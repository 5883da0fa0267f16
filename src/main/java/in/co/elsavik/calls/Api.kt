/*
 * Talks to the server's JSON API: every endpoint funnels through request, which builds the URL
 * from the saved server address, adds bearer token and company headers, sends a JSON body and
 * turns non-2xx answers into ApiException. The suspend endpoints move that work onto
 * Dispatchers.IO through io, while the upload and follow-up calls block on the caller's thread.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.os.Build
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin client for the v1 API.
 *
 * Plain HttpURLConnection + org.json (bundled with Android).
 * The suspend calls run on the IO dispatcher.
 */
class Api(private val ctx: Context) {

    /**
     * This is a getter rather than a stored value, so each use reads Prefs afresh and sees a token
     * or server changed after construction.
     */
    private val prefs get() = Prefs.get(ctx)

    private fun request(
        method: String,
        path: String,
        body: Any? = null,
        auth: Boolean = true,
        timeoutMs: Int = 15000
    ): JSONObject {
        val con = URL(baseUrl(prefs.server) + path).openConnection() as HttpURLConnection
        try {
            con.apply {
                // PATCH goes out as a POST with a method override header and a _method field.
                requestMethod = if (method == "PATCH") "POST" else method
                if (method == "PATCH") setRequestProperty("X-HTTP-Method-Override", "PATCH")
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                if (auth) {
                    setRequestProperty("Authorization", "Bearer ${prefs.token}")
                    setRequestProperty("X-Company-Id", prefs.companyId.toString())
                }
                if (body != null) {
                    // The body is copied through its string form, so adding _method leaves the
                    // caller's JSONObject unchanged.
                    val transportBody = if (method == "PATCH" && body is JSONObject) {
                        JSONObject(body.toString()).put("_method", "PATCH")
                    } else body
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(transportBody.toString().toByteArray()) }
                }
            }
            val code = con.responseCode
            // errorStream may be null, in which case raw becomes an empty string and json ends up
            // null.
            val stream = if (code in 200..299) con.inputStream else con.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Always parse, even on failure: the error body carries the message
            // and field errors to show the user.
            val json = try { JSONObject(raw) } catch (e: Exception) { null }
            if (code !in 200..299) {
                if (code == 401 && auth) {
                    // Clearing the token means later authenticated requests send an empty bearer
                    // until a new login stores one; login is unaffected because it passes auth =
                    // false.
                    prefs.token = ""
                }
                val msg = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: if (code == 404)
                        "Server address looks wrong (404). Check it in Settings."
                    else "Server error $code"

                // A 422 that still carries data is returned like a normal answer;
                // otherwise show the first field error if present.
                if (code != 422 || json == null || !json.has("data")) {
                    throw ApiException(code, firstError(json) ?: msg)
                }
                return json
            }
            // A 2xx reply that does not parse as a JSON object still throws, since every caller
            // expects an object.
            return json ?: throw ApiException(
                code, "The server did not answer with JSON. Check the server address.")
        } finally {
            con.disconnect()
        }
    }

    private fun firstError(json: JSONObject?): String? {
        val errs = json?.optJSONObject("errors") ?: return null
        // Only the first message of the first key's array is used; if that value is not an array
        // the result is null and the caller falls back to msg.
        val key = errs.keys().asSequence().firstOrNull() ?: return null
        return errs.optJSONArray(key)?.optString(0)
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

    // ---- Auth ----
    suspend fun login(mobile: String, password: String) = io {
        request("POST", "/login", JSONObject()
            .put("mobile", mobile).put("password", password)
            .put("device", (Build.MANUFACTURER + " " + Build.MODEL).take(100)), auth = false)
    }
    suspend fun logout() = io { request("POST", "/logout") }
    suspend fun me() = io { request("GET", "/me") }

    // ---- Calls ----
    suspend fun categories() = io { request("GET", "/calls/categories") }
    suspend fun myCalls(limit: Int = 100) = io {
        request("GET", "/calls?mine=1&limit=$limit").optJSONArray("data") ?: JSONArray()
    }
    suspend fun followupHistory(limit: Int = 100) = io {
        request("GET", "/calls/followups/history?limit=$limit").optJSONArray("data") ?: JSONArray()
    }
    suspend fun call(id: Int) = io { request("GET", "/calls/$id").getJSONObject("data") }
    /** Recent calls with this number in the company. */
    suspend fun history(mobile: String, limit: Int = 5, timeoutMs: Int = 15000) = io {
        // The number is URL-encoded so characters such as a leading + survive in the query string.
        val q = "/calls?limit=$limit&mobile=" + java.net.URLEncoder.encode(mobile, "UTF-8")
        request("GET", q, timeoutMs = timeoutMs).optJSONArray("data") ?: JSONArray()
    }

    // ---- Follow-ups ----
    suspend fun followups(until: String? = null) = io {
        val q = if (until != null)
            "?until=" + java.net.URLEncoder.encode(until, "UTF-8") else ""
        request("GET", "/calls/followups/pending$q").optJSONArray("data") ?: JSONArray()
    }

    // Blocking calls: no suspend wrapper, the caller picks the thread.
    fun uploadCalls(calls: JSONArray) =
        request("POST", "/calls", JSONObject().put("calls", calls))

    fun updateCall(id: Int, fields: JSONObject) =
        request("PATCH", "/calls/$id", fields)

    fun followUp(id: Int, action: String, note: String?, followupAt: String?) =
        request("POST", "/calls/$id/followup", JSONObject().apply {
            put("action", action)
            // A blank note and a null follow-up time are left out of the body entirely rather than
            // sent empty.
            if (!note.isNullOrBlank()) put("note", note)
            if (followupAt != null) put("followup_at", followupAt)
        })

    companion object {
        /** Base URL always ends in /api/v1. Accepts root, /app links, or full v1. */
        fun baseUrl(server: String): String {
            var s = server.trim().trimEnd('/')
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
            if (s.endsWith("/app", ignoreCase = true)) s = s.dropLast(4)
            if (!s.endsWith("/api/v1")) s = "$s/api/v1"
            return s
        }
    }
}

/** Friendly message for connection/timeout errors. */
fun Throwable.friendly(): String = when (this) {
    is ApiException -> message ?: "Error"
    is UnknownHostException -> "Cannot find the server. Check the address and your internet."
    is ConnectException -> "Cannot connect to the server. Is it running and reachable from this phone?"
    is SocketTimeoutException -> "The server took too long to answer."
    is IOException -> "Network error: " + (message ?: javaClass.simpleName)
    else -> message ?: javaClass.simpleName
}

@JvmName("friendlyMessage")
fun friendly(e: Throwable): String = e.friendly()
