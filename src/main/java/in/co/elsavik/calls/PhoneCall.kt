/*
 * Holds one call-log entry with a derived id string and an attended flag. toApi turns it into the
 * JSON body sent to the API.
 */
package `in`.co.elsavik.calls

import org.json.JSONObject

data class PhoneCall(
    val id: Long,
    val number: String,
    val name: String?,
    val direction: String,
    val date: Long,
    val durationSec: Long
) {
    val deviceCallId: String get() = id.toString()
    /**
     * A call counts as attended only when it is not missed and lasted over zero seconds. An
     * unanswered outgoing call is therefore excluded.
     */
    val attended: Boolean get() = direction != "missed" && durationSec > 0

    /** Payload describing this call for the API. */
    fun toApi(): JSONObject = JSONObject()
        .put("direction", direction)
        .put("mobile", number)
        .put("called_at", Fmt.api(date))
        .put("duration_seconds", durationSec)
        .put("device_call_id", deviceCallId)
        .apply { if (!name.isNullOrBlank()) put("contact_name", name.take(120)) }
}
