/*
 * Shows the app's call list and its follow-up screens. CallsTab merges the phone's call log with
 * locally saved call entries through buildRows, then narrows them with four dropdown filters. It
 * rebuilds the rows whenever the Ticker() value or the day range changes. FollowupsTab switches
 * between a pending list and a history list. Each list fetches from the network when it first
 * appears and keeps showing its locally saved copy if the fetch fails. FollowupCard draws a single
 * follow-up for both lists, and each list supplies its own action row.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

// Phone-log calls of the last [days] days plus saved entries missing from the log, newest first.
private fun buildRows(ctx: Context, days: Int): List<CallRow> {
    // The multiplication is done as Long because of the L suffix, so it cannot overflow Int. For
    // example, days = 3 moves the cutoff back 259,200,000 ms.
    val cutoff = System.currentTimeMillis() - days * 86_400_000L
    val calls = PhoneLog.recent(ctx, cutoff, 300)
    val store = CallStore.all(ctx)
    // Each call-log entry is paired with the saved JSON stored under its deviceCallId, or with
    // null when nothing is saved for it.
    val rows = calls.map { CallRow(it.deviceCallId, it, store.optJSONObject(it.deviceCallId)) }.toMutableList()
    // These ids let the loop below skip saved entries that already appear through a call-log row.
    val have = calls.map { it.deviceCallId }.toHashSet()
    val keys = store.keys()
    while (keys.hasNext()) {
        val k = keys.next()
        // Saved entries are dropped if they are already shown, are not JSON objects, or have a
        // called_at that does not parse. The rest become rows with no phone call, and only if they
        // are no older than the cutoff.
        if (k in have) continue
        val o = store.optJSONObject(k) ?: continue
        val t = Fmt.parseIso(o.optString("called_at")) ?: continue
        if (t >= cutoff) rows.add(CallRow(k, null, o))
    }
    // The phone rows and the saved-only rows are collected in separate passes, so this sort by
    // each row's time is what puts them in one newest-first order.
    return rows.sortedByDescending { it.time }
}

@Composable
fun CallsTab() {
    val ctx = LocalContext.current
    val tick = Ticker()
    val prefs = remember { Prefs.get(ctx) }
    var days by remember { mutableIntStateOf(3) }
    var fType by remember { mutableStateOf<String?>(null) }
    var fCaller by remember { mutableStateOf<String?>(null) }
    var fCat by remember { mutableStateOf<String?>(null) }
    var fStat by remember { mutableStateOf<String?>(null) }

    // Rows are rebuilt only when tick or days changes. Changing a filter reuses these rows and
    // only reruns the filter below.
    val rows = remember(tick, days) { buildRows(ctx, days) }
    // Collects the non-empty dcid values of the outbox entries. The "not" status filter uses this
    // set to leave out calls that are already in the outbox.
    val outbox = remember(tick) {
        val ob = prefs.outbox()
        (0 until ob.length()).mapNotNull { ob.getJSONObject(it).optString("dcid").takeIf { s -> s.isNotEmpty() } }.toSet()
    }
    val callerDefs = remember(tick) { CallerTypes.list(ctx) }
    // Category ids are turned into strings so they compare equal to the category_id string built
    // in the filter below.
    val cats = remember(tick) { Categories.list(ctx).map { it.optInt("id").toString() to it.optString("name") } }

    // All active filters must match, and a null filter means All. A row with nothing saved (s ==
    // null) fails any caller-type or category filter that is set, because null never equals the
    // chosen key.
    val filtered = rows.filter { r ->
        val s = r.saved
        (fType == null || r.direction == fType) &&
        (fCaller == null || s?.optString("caller_type") == fCaller) &&
        (fCat == null || s?.optInt("category_id")?.toString() == fCat) &&
        when (fStat) {
            // An unknown status key lets every row through. A row that needs details but is in the
            // outbox matches neither "saved" nor "not".
            null -> true
            "follow" -> s?.optString("followup_status") == "pending"
            "done" -> s?.optString("followup_status") == "done"
            "closed" -> s?.optString("followup_status") == "closed"
            "cancelled" -> s?.optString("followup_status") == "cancelled"
            "saved" -> s != null && !CallStore.needsDetails(s)
            "not" -> (s == null || CallStore.needsDetails(s)) && r.key !in outbox
            else -> true
        }
    }

    val pendingNotes = remember(tick) { PendingNotes.count(ctx) }
    Column {
        SyncBar()
        // The banner appears only when at least one note is pending. Tapping it opens the queue
        // screen built by NoteActivity.queue.
        if (pendingNotes > 0) {
            Surface(
                onClick = { ctx.startActivity(NoteActivity.queue(ctx)) },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                shape = RoundedCornerShape(14.dp),
                color = Waiting.copy(0.12f)
            ) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The text is singular for a count of exactly 1, for example "1 call needs a
                    // note", and plural otherwise, for example "3 calls need a note".
                    Text(
                        if (pendingNotes == 1) "1 call needs a note" else "$pendingNotes calls need a note",
                        Modifier.weight(1f), color = Waiting, fontWeight = FontWeight.SemiBold
                    )
                    Text("Fill now", color = Brand, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Without call-log access the list can still show saved-only rows from the store, so this
        // hint appears above the list rather than replacing it.
        if (!PhoneLog.allowed(ctx)) Text("Allow Call log permission to see your phone calls here.", Modifier.padding(horizontal = 16.dp), fontSize = 13.sp)

        // The chips scroll sideways instead of wrapping when they are wider than the screen.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterMenu("Call type", fType, listOf("incoming" to "Incoming", "outgoing" to "Outgoing", "missed" to "Missed", "manual" to "Entry")) { fType = it }
            FilterMenu("Caller type", fCaller, callerDefs) { fCaller = it }
            if (cats.isNotEmpty()) FilterMenu("Category", fCat, cats) { fCat = it }
            FilterMenu("Status", fStat, listOf(
                "follow" to "Follow-up pending", "done" to "Done", "closed" to "Closed",
                "cancelled" to "Cancelled", "saved" to "Saved", "not" to "Not saved"
            )) { fStat = it }
        }

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
            // Each row's key is its deviceCallId or its store key, and Compose requires these keys
            // to be unique within the list.
            items(filtered.size, key = { filtered[it].key }) { i -> CallsTabItemContent(filtered, outbox, ctx).invoke(this, i) }
            item {
                // Each tap widens the window by a week, for example from 3 to 10 days. The new
                // days value changes the remember key above, so buildRows runs again with an
                // earlier cutoff.
                TextButton(onClick = { days += 7 }, modifier = Modifier.fillMaxWidth()) { Text("Show more") }
            }
        }
    }
}

/**
 * The chip shows the label of the selected option, or the menu's own label when nothing is chosen.
 * "All" reports null, and each option reports its key through onPick, which closes the menu.
 */
@Composable
private fun FilterMenu(label: String, value: String?, options: List<Pair<String, String>>, onPick: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The chip looks selected whenever value is non-null. If that value matches no option, the
    // text falls back to the plain label.
    Box { FilterChip(selected = value != null, onClick = { open = true }, label = { Text(options.find { it.first == value }?.second ?: label, fontSize = 12.sp) })
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(text = { Text("All") }, onClick = { onPick(null); open = false })
            options.forEach { (k, l) -> DropdownMenuItem(text = { Text(l) }, onClick = { onPick(k); open = false }) }
        }
    }
}

// ───────────────────────── Follow-ups tab ─────────────────────────
@Composable
fun FollowupsTab() {
    // Index 0 shows pending follow-ups and 1 shows history. The choice is held with remember, so
    // it resets to 0 when this tab leaves composition.
    var tab by remember { mutableIntStateOf(0) }
    Column {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Pending") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("History") })
        }
        if (tab == 0) PendingFollowups() else FollowupHistory()
    }
}

/**
 * The name comes from clean(contact_name) and falls back to the raw mobile when that is empty.
 * Tapping anywhere on the card opens FollowupActivity for the follow-up's id. The caller's actions
 * fill the bottom row.
 */
@Composable
internal fun FollowupCard(f: JSONObject, right: String, rightColor: Color, actions: @Composable RowScope.() -> Unit) {
    val ctx = LocalContext.current
    val name = clean(f.optString("contact_name")).ifEmpty { f.optString("mobile") }
    ElevatedCard(
        Modifier.fillMaxWidth().clickable { ctx.startActivity(FollowupActivity.intent(ctx, f.optInt("id"))) }
    ) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(right, color = rightColor, fontSize = 12.sp)
            }
            // If called_at does not parse, the " · time" part is left out and only the direction
            // and mobile are shown.
            val at = Fmt.parseIso(f.optString("called_at"))
            Text(
                dirIcon(f.optString("direction")) + " " + dirLabel(f.optString("direction")) +
                        (if (at != null) " · " + Fmt.relative(at) else "") + " · " + f.optString("mobile"),
                color = Color.Gray, fontSize = 12.sp, maxLines = 1
            )
            // The orEmpty() call means no list item is ever null, so the filter is what removes
            // blank parts. For example, a caller-type label with an empty category and title gives
            // just that label, with no separators.
            val tags = listOfNotNull(
                CallerTypes.label(ctx, f.optString("caller_type")).orEmpty(),
                clean(f.optString("category")), clean(f.optString("title"))
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            if (tags.isNotEmpty()) Text(tags, color = Brand, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The requirement and the comment each appear only when non-empty after clean(), and
            // each is capped at two lines.
            clean(f.optString("requirement")).let { if (it.isNotEmpty()) Text("Req: $it", fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            clean(f.optString("comment")).let { if (it.isNotEmpty()) Text(it, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            Row { actions() }
        }
    }
}

/**
 * The list is read from Followups.cached and keyed on both tick and ver. Bumping ver after a
 * refresh forces the cache to be read again.
 */
@Composable
private fun PendingFollowups() {
    val ctx = LocalContext.current
    val tick = Ticker()
    val scope = rememberCoroutineScope()
    var ver by remember { mutableIntStateOf(0) }
    val list = remember(tick, ver) { Followups.cached(ctx) }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }

    // ver is bumped whether the refresh succeeded or not. On failure, err holds a friendly message
    // and the cached list stays on screen.
    fun reload() {
        loading = true; err = ""
        scope.launch {
            try { Followups.refresh(ctx) } catch (e: Exception) { err = friendly(e) }
            loading = false; ver++
        }
    }
    // LaunchedEffect(Unit) runs once each time this list enters composition, so opening the tab
    // always starts a refresh.
    LaunchedEffect(Unit) { reload() }

    // now and todayEnd are taken again on every recomposition. todayEnd is today at 23:59:59 local
    // time, with the milliseconds left at their current value.
    val now = System.currentTimeMillis()
    val todayEnd = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59)
    }.timeInMillis

    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${list.size} pending", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = { reload() }, enabled = !loading) { Text(if (loading) "Loading…" else "Refresh") }
        }
        if (err.isNotEmpty()) Text("$err (showing the saved list)", Modifier.padding(horizontal = 12.dp), color = Overdue, fontSize = 13.sp)
        if (list.isEmpty() && !loading) Text("No pending follow-ups.", Modifier.padding(24.dp))

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp, 0.dp, 8.dp, 88.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(list.size, key = { list[it].optInt("id") }) { idx ->
                val f = list[idx]
                // A missing or unparsable followup_at (the due time) counts as now. That gives
                // at == now, which fails the overdue test but passes the todayEnd test, so the
                // item shows as "Today".
                val at = Fmt.parseIso(f.optString("followup_at")) ?: now
                // A time already past is overdue, a time later today is waiting, and any later day
                // is null. A null tone means a grey label and no status text.
                val tone = when {
                    at < now -> Overdue
                    at <= todayEnd -> Waiting
                    else -> null
                }
                FollowupCard(f,
                    right = "Follow up ${f.optInt("attempts") + 1}",
                    rightColor = tone ?: Color.Gray
                ) {
                    // The weighted status text pushes the Open button to the right edge. With no
                    // status text, Open sits at the left.
                    if (tone != null) Text(if (tone == Waiting) "Today" else "Overdue", color = tone, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { ctx.startActivity(FollowupActivity.intent(ctx, f.optInt("id"))) }) { Text("Open") }
                }
            }
        }
    }
}

@Composable
private fun FollowupHistory() {
    val ctx = LocalContext.current
    val prefs = remember { Prefs.get(ctx) }
    val scope = rememberCoroutineScope()
    // The list starts from the JSON saved in prefs, so entries show before the network call
    // returns.
    val history = remember {
        val arr = JSONArray(prefs.followupHistoryJson)
        mutableStateOf(List(arr.length()) { arr.getJSONObject(it) })
    }
    var loading by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }

    fun reload() {
        loading = true; err = ""
        scope.launch {
            try {
                // On success the new array is saved to prefs first and then shown. On failure the
                // previous list and the saved JSON are kept.
                val a = Api(ctx).followupHistory()
                prefs.followupHistoryJson = a.toString()
                history.value = List(a.length()) { a.getJSONObject(it) }
            } catch (e: Exception) { err = friendly(e) }
            loading = false
        }
    }
    LaunchedEffect(Unit) { reload() }

    // A blank search shows everything. Otherwise the trimmed text is matched, ignoring case,
    // against any of the five fields.
    val list = if (search.isBlank()) history.value else history.value.filter { f ->
        listOf("contact_name", "mobile", "title", "requirement", "comment")
            .any { f.optString(it).contains(search.trim(), ignoreCase = true) }
    }

    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(search, { search = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text("Search")}, textStyle = TextStyle(fontSize = 14.sp))
            TextButton(onClick = { reload() }, enabled = !loading) { Text(if (loading) "…" else "Refresh") }
        }
        if (err.isNotEmpty()) Text(err, Modifier.padding(horizontal = 12.dp), color = Overdue, fontSize = 13.sp)
        if (list.isEmpty() && !loading) Text("No closed follow-ups yet.", Modifier.padding(24.dp))

        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp, 0.dp, 8.dp, 88.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys are "h" plus the id, so id 42 becomes "h42".
            items(list.size, key = { "h" + list[it].optInt("id") }) { idx ->
                val f = list[idx]
                val st = f.optString("status")
                // Only "closed" uses Ok, and every other status, including an empty one, uses
                // Overdue.
                val tone = if (st == "closed") Ok else Overdue
                // The status is shown with its first letter capitalised, so "cancelled" becomes
                // "Cancelled".
                FollowupCard(f, right = st.replaceFirstChar { it.uppercase() }, rightColor = tone) {
                    TextButton(onClick = { ctx.startActivity(FollowupActivity.intent(ctx, f.optInt("id"))) }) { Text("Open", color = tone) }
                }
            }
        }
    }
}
