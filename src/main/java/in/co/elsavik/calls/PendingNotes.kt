/*
 * Keeps a saved list of call-log ids for attended calls that still owe details, plus per-key JSON
 * form drafts, in one private preferences file. add filters new calls and appends their ids. list
 * re-reads each id through PhoneLog and CallStore, prunes missing, stale or completed entries and
 * clears their drafts. remove drops one id and its draft. Drafts sit under "draft_" keys beside
 * the "ids" array.
 */
package `in`.co.elsavik.calls

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks attended calls that still need call details, and keeps in-progress
 * form drafts so a partially filled form survives dismissal.
 */
object PendingNotes {

    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000    // ignore calls older than 7d
    /**
     * Count a call as a repeat when the previous call to the same number ended within
     * this window.
     */
    private const val REPEAT_MS = 5L * 60 * 1000

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("elsavik_pending_notes", Context.MODE_PRIVATE)

    /**
     * The id array is stored as one JSON string. Every read-modify-write path locks this object,
     * so concurrent add, remove and list cannot overwrite each other's ids.
     */
    @Synchronized
    private fun ids(ctx: Context): JSONArray = JSONArray(prefs(ctx).getString("ids", "[]") ?: "[]")

    @Synchronized
    private fun saveIds(ctx: Context, a: JSONArray) = prefs(ctx).edit().putString("ids", a.toString()).apply()

    private fun sameNumber(a: String, b: String): Boolean {
        // Only the last ten digits are compared, so "+91 98765 43210" and "098765-43210" both
        // become "9876543210". Numbers with no digits never match.
        val x = a.filter { it.isDigit() }.takeLast(10); val y = b.filter { it.isDigit() }.takeLast(10)
        return x.isNotEmpty() && x == y
    }

    /** True if an attended call to this number ended shortly before this one started — one conversation. */
    fun isRepeat(ctx: Context, c: PhoneCall): Boolean =
        PhoneLog.recent(ctx, c.date - 6 * 60 * 60 * 1000, 100).any { o ->
            o.id != c.id && o.attended && o.date < c.date && sameNumber(o.number, c.number) &&
                (c.date - (o.date + o.durationSec * 1000)) <= REPEAT_MS
        }

    /** Records new attended calls that are not repeats and returns them. Compares by id (not object equality). */
    @Synchronized
    fun add(ctx: Context, calls: List<PhoneCall>): List<PhoneCall> {
        val a = ids(ctx)
        val known = (0 until a.length()).map { a.getLong(it) }.toHashSet()
        // Calls are sorted by date before the repeat check. isRepeat searches earlier calls in the
        // phone log itself, not in this id list, so a quick callback is skipped even when its
        // first call was recorded in an earlier add.
        val added = calls.filter { c -> c.attended && c.id !in known }.sortedBy { it.date }.filter { !isRepeat(ctx, it) }
        for (c in added) { a.put(c.id) }
        saveIds(ctx, a)
        return added
    }

    @Synchronized
    fun remove(ctx: Context, callLogId: Long) {
        val a = ids(ctx); val kept = JSONArray()
        for (i in 0 until a.length()) if (a.getLong(i) != callLogId) kept.put(a.getLong(i))
        saveIds(ctx, kept)
        clearDraft(ctx, callLogId.toString())
    }

    /** Attended calls no older than 7d whose details are still needed. Drops the rest along with their drafts. */
    @Synchronized
    fun list(ctx: Context): List<PhoneCall> {
        val a = ids(ctx); val out = mutableListOf<PhoneCall>(); val keep = JSONArray()
        for (i in 0 until a.length()) {
            val id = a.getLong(i)
            val c = PhoneLog.byId(ctx, id)
            // A call missing from the log gives null and is not stale. It still fails the c !=
            // null test below and is dropped.
            val stale = c != null && System.currentTimeMillis() - c.date > MAX_AGE_MS
            val details = c?.let { CallStore.get(ctx, it.deviceCallId) }
            val complete = details != null && !CallStore.needsDetails(details)
            if (c != null && c.attended && !stale && !complete) { out.add(c); keep.put(id) } else clearDraft(ctx, id.toString())
        }
        // Writes back only when something was pruned.
        if (keep.length() != a.length()) saveIds(ctx, keep)
        return out.sortedBy { it.date }
    }

    fun count(ctx: Context) = list(ctx).size

    /**
     * Removes the id list and every draft together.
     */
    fun clear(ctx: Context) = prefs(ctx).edit().clear().apply()

    // ---------------- drafts (in-progress form) ----------------

    fun draft(ctx: Context, key: String): JSONObject? =
        prefs(ctx).getString("draft_$key", null)?.let { try { JSONObject(it) } catch (e: Exception) { null } }

    fun hasDraft(ctx: Context, key: String) = prefs(ctx).contains("draft_$key")

    fun saveDraft(ctx: Context, key: String, d: JSONObject) =
        prefs(ctx).edit().putString("draft_$key", d.toString()).apply()

    fun clearDraft(ctx: Context, key: String) = prefs(ctx).edit().remove("draft_$key").apply()

}
