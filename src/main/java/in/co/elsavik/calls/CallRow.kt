/*
 * Merges a device call and a server record into one row. Each getter prefers the device call and
 * falls back to the server JSON, except name, which prefers the saved contact name. Missing values
 * end up as 0, an empty string or "manual".
 */
package `in`.co.elsavik.calls

import org.json.JSONObject

/** One row in the unified call list — a device call, a saved one from the server, or both. */
internal data class CallRow(val key: String, val phone: PhoneCall?, val saved: JSONObject?) {
    val time: Long get() = phone?.date ?: Fmt.parseIso(saved?.optString("called_at")) ?: 0L
    val number: String get() = phone?.number ?: clean(saved?.optString("mobile"))
    val name: String get() = clean(saved?.optString("contact_name")).ifEmpty { phone?.name.orEmpty() }
    val direction: String get() = phone?.direction ?: clean(saved?.optString("direction")).ifEmpty { "manual" }
    val duration: Long get() = phone?.durationSec ?: (saved?.optLong("duration_seconds") ?: 0L)
}
