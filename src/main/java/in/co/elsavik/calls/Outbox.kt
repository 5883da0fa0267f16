/*
 * The queue of changes waiting to upload, kept in Prefs.outbox() and drained by Sync.run. Each
 * entry has a uid and an op: "create" (body: a call), "patch" (id, body: details) or "followup"
 * (id, action, note, followup_at); dcid names the device call an entry belongs to. Every
 * read-modify-write of the array holds this object's lock.
 */
package `in`.co.elsavik.calls

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object Outbox {

    private fun entry(op: String) = JSONObject().put("uid", UUID.randomUUID().toString()).put("op", op)

    private fun queuedCreate(ob: JSONArray, dcid: String): JSONObject? =
        (0 until ob.length()).map { ob.getJSONObject(it) }
            .firstOrNull { it.optString("op") == "create" && it.optString("dcid") == dcid }

    /** One create per device call: none when it is already queued or already has a server id. */
    @Synchronized
    fun queueCall(ctx: Context, call: PhoneCall) {
        val p = Prefs.get(ctx)
        if (p.serverIdFor(call.deviceCallId) != null) return
        val ob = p.outbox()
        if (queuedCreate(ob, call.deviceCallId) != null) return
        ob.put(entry("create").put("dcid", call.deviceCallId).put("body", call.toApi()))
        p.saveOutbox(ob)
    }

    /**
     * Saved details: a patch when the call has a server id, otherwise they ride on its create
     * (the queued one, or a new one built from [create]).
     */
    @Synchronized
    fun queueDetails(ctx: Context, dcid: String, serverId: Int?, create: JSONObject, fields: JSONObject) {
        val p = Prefs.get(ctx)
        val ob = p.outbox()
        if (serverId != null) {
            ob.put(entry("patch").put("id", serverId).put("dcid", dcid).put("body", fields))
        } else {
            val body = queuedCreate(ob, dcid)?.getJSONObject("body")
                ?: JSONObject(create.toString()).also { ob.put(entry("create").put("dcid", dcid).put("body", it)) }
            fields.keys().forEach { body.put(it, fields.get(it)) }
        }
        p.saveOutbox(ob)
    }

    /** Queues a follow-up action and applies it to the local follow-up list at once. */
    fun queueFollowup(ctx: Context, id: Int, action: String, note: String?, followupAt: String?) {
        synchronized(this) {
            val p = Prefs.get(ctx)
            val ob = p.outbox()
            ob.put(entry("followup").put("id", id).put("action", action)
                .put("note", note ?: JSONObject.NULL).put("followup_at", followupAt ?: JSONObject.NULL))
            p.saveOutbox(ob)
        }
        Followups.removeLocal(ctx, id, action in listOf("rescheduled", "reopened", "comment"), followupAt)
    }

    /**
     * Drops the finished entries: a create only while its body is still the text that was sent
     * ([uidToBody] maps uid to that text, null for other ops), so an edit made during the upload
     * stays queued. Entries of device calls in [serverIds] that have no id yet get theirs.
     */
    @Synchronized
    fun finish(ctx: Context, uidToBody: Map<String, String?>, serverIds: Map<String, Int>) {
        val p = Prefs.get(ctx)
        val ob = p.outbox()
        val out = JSONArray()
        for (i in 0 until ob.length()) {
            val e = ob.getJSONObject(i)
            val uid = e.optString("uid")
            if (uidToBody.containsKey(uid)) {
                val sent = uidToBody[uid]
                if (e.optString("op") != "create" || sent == null || e.optJSONObject("body")?.toString() == sent) continue
            }
            serverIds[e.optString("dcid")]?.let { if (!e.has("id")) e.put("id", it) }
            out.put(e)
        }
        p.saveOutbox(out)
    }
}
