/*
 * Holds every cached call in one JSON object serialized into a single SharedPreferences string, so
 * each write reads the whole map, changes it and writes it back. Server lists arrive through
 * putServer. Local edits arrive through putLocal, which layers fields over the cached or given
 * copy. Both go through save, which trims the map to the cap.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local cache of call JSON, keyed by the device call id (or "s" + server id
 * when there is none). Keeps at most [MAX] entries; saved details can be
 * re-edited within [EDIT_WINDOW_MS] of the call.
 */
object CallStore {
    private const val KEY = "saved_calls"
    private const val MAX = 400

    /** Editable window for saved follow-ups. */
    const val EDIT_WINDOW_MS = 60L * 60 * 1000

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("elsavik_calls_cache", Context.MODE_PRIVATE)

    @Synchronized
    fun all(ctx: Context): JSONObject =
        JSONObject(prefs(ctx).getString(KEY, "{}") ?: "{}")

    @Synchronized
    private fun save(ctx: Context, o: JSONObject) {
        // Over the cap: drop the oldest entries.
        if (o.length() > MAX) {
            // Keys are copied to a list before removal, so the map is not changed while it is
            // iterated. With 402 entries, the 2 with the smallest call_time go. Entries without
            // call_time count as 0 and go first.
            o.keys().asSequence().toList()
                .sortedBy { o.optJSONObject(it)?.optLong("call_time") ?: 0L }
                .take(o.length() - MAX)
                .forEach { o.remove(it) }
        }
        // apply commits to disk asynchronously.
        prefs(ctx).edit().putString(KEY, o.toString()).apply()
    }

    fun keyFor(c: JSONObject): String {
        val dci = clean(c.optString("device_call_id"))
        // Example: an empty device_call_id with id 17 gives "s17". A missing id gives "s0",
        // because optInt falls back to 0.
        return if (dci.isNotEmpty()) dci else "s" + c.optInt("id")
    }

    fun get(ctx: Context, deviceCallId: String): JSONObject? =
        all(ctx).optJSONObject(deviceCallId)

    fun byServerId(ctx: Context, id: Int): JSONObject? {
        val o = all(ctx)
        // This is a linear scan that returns the first entry whose id matches.
        o.keys().forEach { k ->
            val c = o.optJSONObject(k)
            if (c != null && c.optInt("id") == id) return c
        }
        return null
    }

    /** Merge server-sourced calls; they replace any cached copy under the same key. */
    @Synchronized
    fun putServer(ctx: Context, calls: JSONArray) {
        val o = all(ctx)
        for (i in 0 until calls.length()) {
            val c = calls.getJSONObject(i)
            o.put(keyFor(c), c)
        }
        save(ctx, o)
    }

    /** Optimistic local view of a just-saved detail (overlays the server copy). */
    @Synchronized
    fun putLocal(ctx: Context, deviceCallId: String, fields: JSONObject, base: JSONObject?) {
        val o = all(ctx)
        // The base is copied through a string round trip, so later puts do not change the caller's
        // object.
        val cur = o.optJSONObject(deviceCallId)
            ?: base?.let { JSONObject(it.toString()) } ?: JSONObject()
        fields.keys().forEach { cur.put(it, fields.get(it)) }
        cur.put("device_call_id", deviceCallId)
        // "follow" is stored as a pending follow-up.
        if (fields.has("status")) {
            val st = fields.optString("status")
            // A status of "follow" becomes followup_status "pending". "done" is kept as "done".
            // Any status also clears needs_details.
            cur.put("followup_status", if (st == "follow") "pending" else st)
            cur.put("needs_details", false)
        }
        // The category string is written only when the lookup is non-null, so otherwise an earlier
        // category string stays.
        val catName = cur.optInt("category_id", 0).let { Categories.name(ctx, it) }
        if (catName != null) cur.put("category", catName)
        o.put(deviceCallId, cur)
        save(ctx, o)
    }

    fun list(ctx: Context): List<JSONObject> {
        val o = all(ctx)
        return o.keys().asSequence().mapNotNull { o.optJSONObject(it) }.toList()
    }

    fun needsDetails(c: JSONObject?): Boolean {
        if (c == null) return false
        // An explicit needs_details flag decides, unless the entry also has a status key.
        // Otherwise the result is derived: it is true only when all four text fields are blank,
        // category_id is not positive and followup_status is empty or "none". A non-blank comment
        // alone makes it false.
        if (c.has("needs_details") && !c.isNull("needs_details") && !c.has("status")) {
            return c.optBoolean("needs_details")
        }
        val st = clean(c.optString("followup_status"))
        val filled = listOf("caller_type", "title", "requirement", "comment")
            .any { clean(c.optString(it)).isNotBlank() }
        return !filled && c.optInt("category_id", 0) <= 0 &&
            (st.isEmpty() || st == "none")
    }

    fun editable(callTimeMs: Long?): Boolean =
        callTimeMs == null || System.currentTimeMillis() - callTimeMs <= EDIT_WINDOW_MS

    /**
     * This clears the whole preferences file, not only the saved_calls key.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()
}
