/*
 * Keeps the caller-type master as (key, name) pairs read from a cached JSON array, and uses a
 * fixed default set when nothing usable is cached. list is the only read path. label and normalise
 * rebuild the list on every call and search it: label turns a stored key into display text, and
 * normalise turns free text into the key to store.
 */
package `in`.co.elsavik.calls

import android.content.Context
import org.json.JSONArray

/**
 * Caller-type master, stored as a JSON array in [Prefs] ("callerTypesJson"). Each entry is
 * {key, name}; `key` is the code stored against a call, `name` is what the agent sees.
 */
object CallerTypes {

    /** Used when no types are cached (or the cached JSON can't be read). */
    private val DEFAULTS = listOf(
        "client" to "Client", "lead" to "Lead", "vendor" to "Vendor",
        "staff" to "Staff", "personal" to "Personal", "other" to "Other",
    )

    /** All caller types as (key, name) pairs — falls back to defaults when the cache is empty. */
    fun list(ctx: Context): List<Pair<String, String>> {
        // A malformed string becomes an empty array, so it falls through to the defaults below.
        val arr = try { JSONArray(Prefs.get(ctx).callerTypesJson) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return DEFAULTS
        return (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.optString("key") to o.optString("name") } }
    }

    /** Human label for a stored key; null for nothing. Unknown keys render as-is. */
    fun label(ctx: Context, key: String?): String? {
        // The literal text "null" is treated as absent, the same as null or blank.
        if (key.isNullOrBlank() || key == "null") return null
        return list(ctx).firstOrNull { it.first == key }?.second ?: key
    }

    /** Normalise typed OR chosen input to the key we store: match a known key/name (case-insensitive),
     *  else keep the trimmed text (at most 30 chars) as a new custom label. */
    fun normalise(ctx: Context, typed: String): String? {
        // Collapses runs of whitespace so "  Lead   " becomes "Lead" before matching.
        val t = typed.trim().replace(Regex("\\s+"), " ")
        if (t.isEmpty()) return null
        // Either side may match, so "LEAD" and "Lead" both store "lead".
        list(ctx).firstOrNull { it.first.equals(t, true) || it.second.equals(t, true) }
            ?.let { return it.first }
        return t.take(30)   // new custom type
    }
}
