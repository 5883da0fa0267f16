/*
 * Shows the note screen for one call, chosen from the launch intent, and keeps it current as later
 * intents arrive. onCreate sends logged-out users to MainActivity, resolves the intent into a
 * Target with targetFor, and renders NoteScreen through Compose. The fields initial, refresh and
 * newCalls are Compose state read inside setContent, so onNewIntent only has to change them to
 * recompose the open screen.
 */
package `in`.co.elsavik.calls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Note screen for a call, opened by call-log id, by a saved note's key, or on
 * the queue of calls still waiting for a note.
 */
class NoteActivity : ComponentActivity() {

    /**
     * Replacing this in onNewIntent recomposes NoteScreen on the new target; it is null only
     * before the first intent is resolved.
     */
    private var initial by mutableStateOf<Target?>(null)

    /**
     * Bumped on every new intent and passed as refreshKey, so the screen can reload even when the
     * target stays the same.
     */
    private var refresh by mutableIntStateOf(0)
    private var newCalls by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifier.cancelAfterCall(this)

        if (!Prefs.get(this).isLoggedIn) {
            startActivity(Intent(this, MainActivity::class.java)); finish(); return
        }

        // Only the queue branch can return null, and only when PendingNotes is empty.
        initial = targetFor(intent)
        if (initial == null) {
            Toast.makeText(this, "No calls are waiting for a note.", Toast.LENGTH_SHORT).show()
            finish(); return
        }

        setContent {
            ElsaVikTheme {
                Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
                    initial?.let {
                        NoteScreen(initial = it, refreshKey = refresh, newCalls = newCalls, onClose = { finish() })
                    }
                }
            }
        }
    }

    /** Resolve which call a launch intent points at; null when the queue is empty. */
    private fun targetFor(i: Intent): Target? = when {
        // The queue flag wins over the other extras: an intent with queue=true and call_log_id=5
        // opens the first pending call, not call 5.
        i.getBooleanExtra("queue", false) -> PendingNotes.list(this).firstOrNull()?.let { Target(it.id) }
        // Ids of zero or below fall through to the key check.
        i.getLongExtra("call_log_id", -1L) > 0 -> Target(i.getLongExtra("call_log_id", -1L))
        i.getStringExtra("key") != null -> Target(savedKey = i.getStringExtra("key"))
        else -> Target()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Notifier.cancelAfterCall(this)
        if (intent.getLongExtra("call_log_id", -1L) > 0 || intent.getBooleanExtra("queue", false)) {
            // keep the current target; only signal that new calls arrived
            newCalls++; refresh++
        } else {
            setIntent(intent)
            // Queue intents never reach this branch, so targetFor always returns a Target here.
            initial = targetFor(intent)
            refresh++
        }
    }

    /**
     * Each factory sets a distinct data Uri, because intents that differ only in extras compare
     * equal under Intent.filterEquals.
     */
    companion object {
        /** Open the note screen for a specific call-log entry. */
        fun intent(ctx: Context, callLogId: Long): Intent =
            Intent(ctx, NoteActivity::class.java)
                .putExtra("call_log_id", callLogId)
                .setData(Uri.parse("elsavik://note/$callLogId"))

        /** Open the note screen for a saved note, by its key. */
        fun forSaved(ctx: Context, key: String): Intent =
            Intent(ctx, NoteActivity::class.java)
                .putExtra("key", key)
                .setData(Uri.parse("elsavik://saved/${Uri.encode(key)}"))

        /** Open the note screen on the first call still waiting for a note. */
        fun queue(ctx: Context): Intent =
            Intent(ctx, NoteActivity::class.java)
                .putExtra("queue", true)
                .setData(Uri.parse("elsavik://queue"))
    }
}

private val parts = NoteActivityParts

/** The form's values; also the shape of a draft (PendingNotes.saveDraft). */
private data class NoteForm(
    val mobile: String = "", val name: String = "", val callerType: String = "", val categoryId: Int = 0,
    val title: String = "", val requirement: String = "", val comment: String = "", val followAt: Long? = null,
) {
    val blank get() = this == NoteForm()

    fun toJson(): JSONObject = JSONObject().put("mobile", mobile).put("contact_name", name)
        .put("caller_type", callerType).put("category_id", categoryId).put("title", title)
        .put("requirement", requirement).put("comment", comment).put("followup_at", followAt ?: JSONObject.NULL)

    companion object {
        fun of(ctx: Context, o: JSONObject?, savedDetails: Boolean): NoteForm = if (o == null) NoteForm() else NoteForm(
            mobile = clean(o.optString("mobile")), name = clean(o.optString("contact_name")),
            callerType = (if (savedDetails) CallerTypes.label(ctx, o.optString("caller_type")) else clean(o.optString("caller_type"))).orEmpty(),
            categoryId = o.optInt("category_id", 0), title = clean(o.optString("title")),
            requirement = clean(o.optString("requirement")), comment = clean(o.optString("comment")),
            followAt = if (savedDetails && o.optString("followup_status") != "pending") null
                else if (savedDetails) Fmt.parseIso(o.optString("followup_at")) else o.optLong("followup_at").takeIf { it > 0 },
        )
    }
}

/** The details as the server takes them: status "follow" with followup_at when a time is set, else "done". */
internal fun noteFields(ctx: Context, callerType: String, categoryId: Int, title: String, requirement: String,
                        comment: String, followAt: Long?): JSONObject = JSONObject()
    .put("caller_type", CallerTypes.normalise(ctx, callerType) ?: "")
    .put("category_id", if (categoryId > 0) categoryId else JSONObject.NULL)
    .put("title", title.trim()).put("requirement", requirement.trim()).put("comment", comment.trim())
    .put("status", if (followAt != null) "follow" else "done")
    .apply { if (followAt != null) put("followup_at", Fmt.api(followAt)) }

/** The call's server id: mapped from its device id, or the saved copy's own. */
private fun serverIdOf(ctx: Context, key: String, saved: JSONObject?): Int? =
    Prefs.get(ctx).serverIdFor(key) ?: saved?.optInt("id")?.takeIf { it > 0 }

/**
 * Saves details for the call, saved entry or manual entry under [key]: the local copy at once, the
 * upload through the Outbox (a patch when the server id is known, else on the create), then sync.
 */
internal fun saveNote(ctx: Context, key: String, phone: PhoneCall?, saved: JSONObject?, create: JSONObject, fields: JSONObject) {
    val serverId = serverIdOf(ctx, key, saved)
    CallStore.putLocal(ctx, key, fields, saved ?: create)
    Outbox.queueDetails(ctx, key, serverId, create, fields)
    phone?.let { PendingNotes.remove(ctx, it.id) }
    PendingNotes.clearDraft(ctx, key)
    Sync.now(ctx)
}

/**
 * The note form for [initial]: a call of the phone's log, a saved entry, or (neither) a manual
 * entry. The strip on top moves between the calls still waiting for a note.
 */
@Composable
internal fun NoteScreen(initial: Target, refreshKey: Int, newCalls: Int, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var target by remember(initial) { mutableStateOf(initial) }
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(refreshKey) { noteScreenTick(tick) }

    val queue = remember(tick.intValue, target) { PendingNotes.list(ctx) }
    val phone = remember(target) { target.phoneId?.let { PhoneLog.byId(ctx, it) } }
    val manual = target.phoneId == null && target.savedKey == null
    // Manual entries get a device id of their own, so the server's copy replaces the local one.
    val key = remember(target) { target.phoneId?.toString() ?: target.savedKey ?: "m" + System.currentTimeMillis() }
    val draftKey = if (manual) "manual" else key
    val saved = remember(target, tick.intValue) { CallStore.get(ctx, key) }
    val callTime = phone?.date ?: Fmt.parseIso(saved?.optString("called_at"))
    // Saved details of an older call stay read-only; a follow-up can still be added.
    val locked = saved != null && !CallStore.needsDetails(saved) && !CallStore.editable(callTime)

    var form by remember(target) {
        mutableStateOf(PendingNotes.draft(ctx, draftKey)?.let { NoteForm.of(ctx, it, false) } ?: NoteForm.of(ctx, saved, true))
    }
    var error by remember(target) { mutableStateOf("") }
    var askDiscard by remember { mutableStateOf(false) }

    fun keepDraft() {
        if (locked || form.blank) PendingNotes.clearDraft(ctx, draftKey) else PendingNotes.saveDraft(ctx, draftKey, form.toJson())
    }
    fun next() {
        val n = PendingNotes.list(ctx).firstOrNull { it.id != target.phoneId }
        if (n != null) target = Target(n.id) else onClose()
    }
    fun save() {
        if (manual && form.mobile.isBlank()) { error = "Enter the mobile number."; return }
        val followAt = form.followAt
        if (locked) {
            if (followAt == null) return
            val id = serverIdOf(ctx, key, saved)
            val fields = JSONObject().put("status", "follow").put("followup_at", Fmt.api(followAt))
            CallStore.putLocal(ctx, key, fields, saved)
            if (id != null) Outbox.queueFollowup(ctx, id, if (saved?.optString("followup_status") == "pending") "rescheduled" else "reopened", null, Fmt.api(followAt))
            else Outbox.queueDetails(ctx, key, null, saved ?: JSONObject(), fields)
            Sync.now(ctx)
        } else {
            val create = phone?.toApi() ?: saved ?: JSONObject().put("direction", "manual").put("mobile", form.mobile.trim())
                .put("called_at", Fmt.api(System.currentTimeMillis())).put("duration_seconds", 0).put("device_call_id", key)
                .apply { if (form.name.isNotBlank()) put("contact_name", form.name.trim().take(120)) }
            saveNote(ctx, key, phone, saved, create, noteFields(ctx, form.callerType, form.categoryId, form.title, form.requirement, form.comment, followAt))
        }
        if (manual) { PendingNotes.clearDraft(ctx, draftKey); onClose() } else next()
    }

    Column(Modifier.fillMaxWidth()) {
        // Header: who, when, and the close that keeps a draft.
        Row(Modifier.fillMaxWidth().background(Brand).padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val title = if (manual) "New entry" else
                    (phone?.name?.takeIf { it.isNotBlank() } ?: clean(saved?.optString("contact_name")).ifEmpty { phone?.number ?: clean(saved?.optString("mobile")) })
                Text(title, color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
                val dir = phone?.direction ?: clean(saved?.optString("direction")).ifEmpty { "manual" }
                if (!manual) Text(dirIcon(dir) + " " + dirLabel(dir) + (callTime?.let { " · " + Fmt.relative(it) } ?: ""), color = Color.White, fontSize = 12.sp)
            }
            IconButton(onClick = { keepDraft(); onClose() }, content = parts.closeIcon)
        }
        if (newCalls > 0) Text("New calls came in while this was open.", Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = Waiting, fontSize = 12.sp)
        if (queue.size > 1 || (queue.isNotEmpty() && queue.none { it.id == target.phoneId })) {
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(queue.size, key = { QueueStripItemsKey({ (it as PhoneCall).id }, queue)(it) ?: it },
                    contentType = QueueStripItemsContentType(QueueStripItemsNullType, queue)) { i ->
                    QueueStripItemContent(queue, target.phoneId, { c -> keepDraft(); target = Target(c.id) }, ctx).invoke(this, i)
                }
            }
        }

        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (locked) parts.lockedNotice()
            if (manual) {
                OutlinedTextField(form.mobile, { form = form.copy(mobile = it) }, Modifier.fillMaxWidth(), label = { Text("Mobile number") }, singleLine = true)
                OutlinedTextField(form.name, { form = form.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            }
            Picker("Caller type", form.callerType, CallerTypes.list(ctx).map { it.second }, !locked, typed = true) { form = form.copy(callerType = it) }
            val cats = remember(tick.intValue) { Categories.list(ctx) }
            if (cats.isNotEmpty()) Picker("Category", cats.firstOrNull { it.optInt("id") == form.categoryId }?.optString("name").orEmpty(),
                cats.map { it.optString("name") }, !locked, typed = false) { n -> form = form.copy(categoryId = cats.firstOrNull { it.optString("name") == n }?.optInt("id") ?: 0) }
            OutlinedTextField(form.title, { form = form.copy(title = it.take(190)) }, Modifier.fillMaxWidth(), enabled = !locked, label = { Text("Product/Service/Ref no") }, singleLine = true)
            OutlinedTextField(form.requirement, { form = form.copy(requirement = it.take(2000)) }, Modifier.fillMaxWidth(), enabled = !locked, label = { Text("Requirement") }, minLines = 2)
            OutlinedTextField(form.comment, { form = form.copy(comment = it.take(2000)) }, Modifier.fillMaxWidth(), enabled = !locked, label = { Text("Comment") }, minLines = 2)

            FollowupPicker(form.followAt) { form = form.copy(followAt = it) }
            if (error.isNotEmpty()) Text(error, color = Overdue, fontSize = 13.sp)

            Row(verticalAlignment = Alignment.CenterVertically) {
                if (phone != null && queue.any { it.id == phone.id }) TextButton(onClick = { PendingNotes.remove(ctx, phone.id); next() }, content = parts.skipLabel)
                if (PendingNotes.hasDraft(ctx, draftKey)) TextButton(onClick = { askDiscard = true }, content = parts.discardLabel)
                Spacer(Modifier.weight(1f))
                if (locked && form.followAt == null) TextButton(onClick = onClose, content = parts.closeLabel)
                else Button(onClick = { save() }) { Text(if (locked) "Save follow-up" else "Save") }
            }
        }
    }
    if (askDiscard) AlertDialog(
        onDismissRequest = { askDiscard = false },
        title = { Text("Discard the draft?") },
        confirmButton = { TextButton(onClick = {
            askDiscard = false; PendingNotes.clearDraft(ctx, draftKey)
            form = if (manual) NoteForm() else NoteForm.of(ctx, saved, true)
        }, content = parts.discardLabel) },
        dismissButton = { TextButton(onClick = { askDiscard = false }, content = parts.cancelLabel) },
    )
}

/** A text field with a drop-down of [options]; [typed] lets the user type a value of their own. */
@Composable
private fun Picker(label: String, value: String, options: List<String>, enabled: Boolean, typed: Boolean, onPick: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(value, { if (typed) onPick(it) }, Modifier.fillMaxWidth(), enabled = enabled, readOnly = !typed,
            label = { Text(label) }, singleLine = true,
            trailingIcon = { IconButton(onClick = { if (enabled) open = true }, content = parts.dropDownIcon) })
        DropdownMenu(open, { open = false }) {
            options.forEach { o -> DropdownMenuItem(text = { Text(o) }, onClick = { onPick(o); open = false }) }
        }
    }
}

/** "Add follow-up" opens the quick choices and the date picker; a set time shows with "Clear". */
@Composable
private fun FollowupPicker(at: Long?, onChange: (Long?) -> Unit) {
    val ctx = LocalContext.current
    var choosing by remember { mutableStateOf(false) }
    if (at != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            parts.checkIcon()
            Text(" Follow up " + Fmt.relative(at), Modifier.weight(1f), color = Brand, fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { onChange(null) }) { parts.clearLabel() }
        }
    } else if (!choosing) {
        OutlinedButton(onClick = { choosing = true }, content = parts.addFollowupLabel)
    } else {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FollowupChoices.options().forEach { (label, ms) ->
                AssistChip(onClick = { choosing = false; onChange(ms) }, label = { Text(label, fontSize = 12.sp) })
            }
            AssistChip(onClick = { FollowupChoices.pick(ctx) { choosing = false; onChange(it) } }, label = { Text("Pick date & time…", fontSize = 12.sp) })
        }
    }
}

/** A round badge with the first letter of [name]. */
@Composable
fun Avatar(name: String, size: Int, containerColor: Color, contentColor: Color) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(containerColor), contentAlignment = Alignment.Center) {
        Text(name.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?", color = contentColor,
            fontSize = (size * 0.45f).sp, fontWeight = FontWeight.SemiBold)
    }
}

/** The colour of a call direction. */
fun accentFor(direction: String?): Color = when (direction) {
    "missed" -> Overdue
    "outgoing" -> Ok
    "manual" -> Waiting
    else -> Brand
}
