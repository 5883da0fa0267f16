/*
 * Shows one call's follow-up as a Compose screen. It starts from whatever Followups.find returns,
 * or failing that CallStore.byServerId, then swaps in the object fetched through Api and lists
 * that object's note history. The user can add a comment, set the next follow-up time from quick
 * chips or a date picker, or close a pending follow-up with one of the closed statuses. Every
 * action queues an update in Outbox, asks Sync to run now and calls onClose, so no button waits on
 * the network. Detail draws one labelled row and hides it when the value is blank.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/** The follow-up detail screen, opened from a card or a reminder; a logged-out user goes to MainActivity. */
class FollowupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!Prefs.get(this).isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }
        val id = intent.getIntExtra("id", 0)
        setContent { ElsaVikTheme { Surface { FollowupDetail(id) { finish() } } } }
    }

    companion object {
        fun intent(ctx: Context, id: Int): Intent =
            Intent(ctx, FollowupActivity::class.java).putExtra("id", id)
                .setData(Uri.parse("elsavik://followup/$id"))
    }
}

/**
 * Follow-up detail: full call details, a comment, the next follow-up (same quick choices),
 * or closing it with one of the closed statuses. Updates are queued in the outbox and synced.
 */
@Composable
fun FollowupDetail(id: Int, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // When both lookups give null, only the header and loadMsg render until the fetch succeeds.
    var call by remember { mutableStateOf(Followups.find(ctx, id) ?: CallStore.byServerId(ctx, id)) }
    var notes by remember { mutableStateOf(JSONArray()) }
    var loadMsg by remember { mutableStateOf("Loading history…") }

    var comment by remember { mutableStateOf("") }
    var next by remember { mutableStateOf<Long?>(null) }
    var err by remember { mutableStateOf("") }

    // Keyed on id, so the fetch reruns only when id changes. On success the fetched object
    // replaces call and its "notes" array becomes the history. On failure the earlier copy stays
    // and loadMsg carries the reason.
    LaunchedEffect(id) {
        try {
            val d = Api(ctx).call(id)
            call = d
            notes = d.optJSONArray("notes") ?: JSONArray()
            loadMsg = ""
        } catch (e: Exception) {
            loadMsg = "History not available: ${friendly(e)}"
        }
    }

    // Copied into a local val so the null check below can smart-cast; a delegated var cannot be
    // smart-cast.
    val c = call
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Falls back to the mobile number when contact_name cleans to empty.
            Text(
                clean(c?.optString("contact_name")).ifEmpty { clean(c?.optString("mobile")) },
                Modifier.weight(1f), fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(onClick = onClose) { Text("Close") }
        }

        if (c == null) {
            Text(loadMsg)
            // Leaves only the Column lambda, so nothing below renders until a call object is
            // known.
            return@Column
        }

        // Only the exact string "pending" counts as open; any other status, including an empty
        // one, is treated as closed.
        val pending = c.optString("followup_status") == "pending"
        val fu = Fmt.parseIso(c.optString("followup_at"))

        Detail("Mobile", c.optString("mobile"))
        Detail(
            "Call", "${dirIcon(c.optString("direction"))} ${dirLabel(c.optString("direction"))} · " +
                (Fmt.parseIso(c.optString("called_at")).let { if (it != null) Fmt.relative(it) else "" }) +
                " · ${Fmt.duration(c.optLong("duration_seconds"))}",
        )
        Detail("Caller type", CallerTypes.label(ctx, c.optString("caller_type")))
        Detail("Category", c.optString("category"))
        Detail("Product/Service/Ref no", c.optString("title"))
        Detail("Requirement", c.optString("requirement"))
        Detail("Comment", c.optString("comment"))
        Detail("Staff", c.optString("staff"))
        // When pending, this shows the relative time, prefixed with "Overdue · " if followup_at is
        // before now. An unparseable time gives null, and Detail then hides the row. When closed,
        // it shows the status label, and an empty status reads as "done".
        Detail(
            "Follow-up", if (pending) fu?.let {
                (if (it < System.currentTimeMillis()) "Overdue · " else "") + Fmt.relative(it)
            } else ClosedStatuses.label(clean(c.optString("followup_status")).ifEmpty { "done" }),
        )

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = {
                ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(c.optString("mobile")))))
            }) { Text("Call now") }
        }

        HorizontalDivider()
        Text("Update", fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = comment, onValueChange = { comment = it.take(5000) },
            label = { Text("Your comment") },
            modifier = Modifier.fillMaxWidth(), minLines = 2,
        )
        Text("Next follow-up", color = Color.Gray, fontSize = 13.sp)
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tapping the selected chip again clears next, and tapping another replaces it, so at
            // most one chip is selected. A picked time that matches no chip's value leaves every
            // chip unselected.
            // Remembered, so the relative chips keep the times they showed when tapped.
            remember { FollowupChoices.options() }.forEach { (label, ms) ->
                FilterChip(
                    selected = next == ms,
                    onClick = { next = if (next == ms) null else ms },
                    label = { Text(label, fontSize = 12.sp) },
                )
            }
            // The picker's callback writes its result straight into next.
            AssistChip(
                onClick = { FollowupChoices.pick(ctx, next) { next = it } },
                label = { Text("Pick date & time…") },
            )
        }
        next?.let { Text("Next: ${Fmt.relative(it)}", color = Brand, fontSize = 13.sp) }
        if (err.isNotEmpty()) Text(err, color = Overdue, fontSize = 13.sp)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A chosen next time wins. It is queued as "rescheduled" on a pending follow-up and as
            // "reopened" on a closed one, with the comment attached only if it is not blank.
            // Without a time, a non-blank comment goes as a "comment" action. With neither, err is
            // set and nothing is queued.
            Button(onClick = {
                val n = next
                when {
                    n != null -> {
                        Outbox.queueFollowup(ctx, id, if (pending) "rescheduled" else "reopened",
                            comment.takeIf { it.isNotBlank() }, Fmt.api(n))
                        Sync.now(ctx); onClose()
                    }
                    comment.isNotBlank() -> {
                        Outbox.queueFollowup(ctx, id, "comment", comment, null)
                        Sync.now(ctx); onClose()
                    }
                    else -> err = "Write a comment or pick the next follow-up."
                }
            }) {
                Text(if (next != null) "Save & follow up" else "Save comment")
            }
        }
        // Closing buttons appear only while the follow-up is pending. Each queues its status key
        // with the optional comment and no follow-up time.
        if (pending) {
            Text("Or close it as", color = Color.Gray, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (st in ClosedStatuses.keys) OutlinedButton(
                    onClick = {
                        Outbox.queueFollowup(ctx, id, st, comment.takeIf { it.isNotBlank() }, null)
                        Sync.now(ctx); onClose()
                    },
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = ClosedStatuses.color(st),
                    ),
                ) {
                    // Any key other than "done" or "closed" is labelled "Cancel".
                    Text(
                        when (st) {
                            "done" -> "Done"
                            "closed" -> "Closed"
                            else -> "Cancel"
                        }
                    )
                }
            }
        }

        HorizontalDivider()
        Text("History", fontWeight = FontWeight.SemiBold)
        // Shows "Loading history…" while fetching, or the failure text afterwards; the fetch
        // clears it on success.
        if (loadMsg.isNotEmpty()) Text(loadMsg, color = Color.Gray, fontSize = 13.sp)
        for (i in 0 until notes.length()) {
            val n = notes.getJSONObject(i)
            val created = Fmt.parseIso(n.optString("created_at")).let { if (it != null) Fmt.relative(it) else "" }
            // Unlisted or missing actions, including "comment", are shown as "Note".
            val act = when (n.optString("action")) {
                "done" -> "Done"
                "cancelled" -> "Cancelled"
                "closed" -> "Closed"
                "rescheduled" -> "Moved"
                "reopened" -> "Reopened"
                else -> "Note"
            }
            // Adds the arrow and relative time only when the note has a parseable followup_at.
            val fuNext = Fmt.parseIso(n.optString("followup_at"))?.let { " → ${Fmt.relative(it)}" } ?: ""
            Text("$created · ${clean(n.optString("user"))} · $act$fuNext", color = Color.Gray, fontSize = 12.sp)
            clean(n.optString("note")).takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 14.sp) }
        }
    }
}

/**
 * Skips the whole row when the cleaned value is empty, so missing JSON fields, which optString
 * returns as empty strings, leave no bare labels.
 */
@Composable
private fun Detail(label: String, value: String?) {
    val v = clean(value)
    if (v.isEmpty()) return
    Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(100.dp), color = Color.Gray, fontSize = 13.sp)
        Text(v, fontSize = 14.sp)
    }
}
