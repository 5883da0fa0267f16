/*
 * Reads the cached category array from Prefs and looks up a category name by its numeric id,
 * rescanning the whole list on each lookup.
 */
package `in`.co.elsavik.calls

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Category master, cached as a JSON array in Prefs ("categoriesJson"). Each entry carries
// at least an id and a name.
object Categories {
    /** All cached categories as a list of JSON objects. */
    fun list(ctx: Context): List<JSONObject> {
        val arr = JSONArray(Prefs.get(ctx).categoriesJson)
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }

    /** Resolve a category_id to its name, or null when id is not positive or unknown. */
    fun name(ctx: Context, id: Int): String? {
        // An id of zero or below means no category, so it never matches an entry.
        if (id <= 0) return null
        return list(ctx).firstOrNull { it.optInt("id") == id }?.optString("name")
    }
}
