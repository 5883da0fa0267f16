/*
 * Hosts the Compose UI, holding the selected tab and an update-check counter as state. Launch and
 * later intents set the tab through the "tab" extra and can bump the counter with "check_update".
 */
package `in`.co.elsavik.calls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so assigning it recomposes Root with the new tab.
     */
    private var tab by mutableIntStateOf(0)
    // Bumped (a counter, not a boolean, so each request triggers a new check)
    // when an intent asks to check for updates.
    private var updateRequest by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Taken from the launching intent each time, defaulting to 0. Nothing is restored from
        // savedInstanceState.
        tab = intent.getIntExtra("tab", 0)
        setContent {
            ElsaVikTheme {
                Root(tab = tab, onTab = { tab = it })
                // Update checker on every tab. updateRequest is a counter
                // bumped to request a re-check.
                UpdateChecker(updateRequest, false) { }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The current tab is the default, so an intent without "tab" leaves the selection
        // unchanged.
        tab = intent.getIntExtra("tab", tab)
        // "check_update" requests bump the counter to trigger an update re-check.
        if (intent.getBooleanExtra("check_update", false)) updateRequest++
    }
}

private val labels = MainActivityLabels

/** Home when logged in, the Company screen with a token but no company, else Login. */
@Composable
fun Root(tab: Int, onTab: (Int) -> Unit) {
    val ctx = LocalContext.current
    val p = remember { Prefs.get(ctx) }
    val screen = remember {
        mutableStateOf(if (p.isLoggedIn) Screen.Home else if (p.token.isNotEmpty()) Screen.Company else Screen.Login)
    }
    LaunchedEffect(Unit) { rootScreenTimer(p, screen) }
    when (screen.value) {
        Screen.Login -> LoginScreen(p) {
            // A single company needs no choice.
            val companies = JSONArray(p.companiesJson)
            screen.value = if (companies.length() == 1) {
                companies.getJSONObject(0).let { chooseCompany(ctx, p, it.optInt("id"), it.optString("name")) }
                Screen.Home
            } else Screen.Company
        }
        Screen.Company -> CompanyScreen(p, onPicked = { screen.value = Screen.Home }, onLoggedOut = { screen.value = Screen.Login })
        Screen.Home -> HomeScreen(tab, onTab, onLoggedOut = { screen.value = Screen.Login }, onSwitchCompany = { screen.value = Screen.Company })
    }
}

/** Sets the company, schedules the periodic sync and syncs now. */
private fun chooseCompany(ctx: Context, p: Prefs, id: Int, name: String) {
    p.companyId = id
    p.companyName = name
    Sync.schedulePeriodic(ctx)
    Sync.now(ctx)
}

@Composable
private fun LoginScreen(p: Prefs, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val mobile = remember { mutableStateOf(p.mobile) }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, color = Brand)
        OutlinedTextField(mobile.value, { mobile.value = it.trim() }, Modifier.fillMaxWidth(), label = labels.mobileNumberLabel,
            singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = labels.passwordLabel,
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        if (error.value.isNotEmpty()) Text(error.value, color = Overdue)
        Button(
            onClick = {
                error.value = ""; busy.value = true
                scope.launch { performLogin(ctx, p, onDone, mobile, password, error, busy) }
            },
            enabled = !busy.value && mobile.value.isNotBlank() && password.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (busy.value) "Logging in…" else "Log in") }
    }
}

@Composable
private fun CompanyScreen(p: Prefs, onPicked: () -> Unit, onLoggedOut: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val companies = remember { JSONArray(p.companiesJson).let { a -> List(a.length()) { a.getJSONObject(it) } } }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Choose company", style = MaterialTheme.typography.headlineSmall)
        Text("Logged in as ${p.userName}", color = Muted)
        if (companies.isEmpty()) Text("No company is linked to this account.")
        companies.forEach { c ->
            ElevatedCard(onClick = { chooseCompany(ctx, p, c.optInt("id"), c.optString("name")); onPicked() }, Modifier.fillMaxWidth()) {
                Text(c.optString("name"), Modifier.padding(16.dp), fontWeight = FontWeight.SemiBold)
            }
        }
        OutlinedButton(onClick = { scope.launch { performLogout(ctx, p, onLoggedOut) } }, content = labels.logInAsSomeoneElseLabel)
    }
}

@Composable
private fun HomeScreen(tab: Int, onTab: (Int) -> Unit, onLoggedOut: () -> Unit, onSwitchCompany: () -> Unit) {
    val ctx = LocalContext.current
    Scaffold(
        bottomBar = {
            NavigationBar {
                listOf("Calls" to Icons.Filled.Call, "Follow-ups" to Icons.Filled.DateRange, "Settings" to Icons.Filled.Settings)
                    .forEachIndexed { i, (label, icon) ->
                        NavigationBarItem(selected = tab == i, onClick = { onTab(i) }, icon = { Icon(icon, null) }, label = { Text(label) })
                    }
            }
        },
        floatingActionButton = {
            // A manual entry: the note screen with no call.
            if (tab == 0) ExtendedFloatingActionButton(onClick = { ctx.startActivity(Intent(ctx, NoteActivity::class.java)) }) {
                labels.addIcon()
                Spacer(Modifier.width(8.dp))
                labels.addEntryLabel()
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            when (tab) {
                0 -> CallsTab()
                1 -> FollowupsTab()
                else -> SettingsTab(onLoggedOut, onSwitchCompany)
            }
        }
    }
}

@Composable
private fun SettingsTab(onLoggedOut: () -> Unit, onSwitchCompany: () -> Unit) {
    val ctx = LocalContext.current
    val p = remember { Prefs.get(ctx) }
    val scope = rememberCoroutineScope()
    var autoUpload by remember { mutableStateOf(p.autoUpload) }
    var popup by remember { mutableStateOf(p.popupAfterCall) }
    var askLogout by remember { mutableStateOf(false) }
    var updateRequest by remember { mutableIntStateOf(0) }
    var updateMsg by remember { mutableStateOf("") }
    val perms = listOfNotNull(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
    fun allGranted() = perms.all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    var granted by remember { mutableStateOf(allGranted()) }
    var refused by remember { mutableStateOf(false) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = allGranted(); refused = !granted
    }
    fun open(action: String) = ctx.startActivity(Intent(action, Uri.parse("package:" + ctx.packageName)))

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Account", fontWeight = FontWeight.SemiBold)
        Text(p.userName)
        Text(p.mobile, color = Muted)
        Text(p.companyName, color = Muted)
        OutlinedButton(onClick = onSwitchCompany, content = labels.switchCompanyLabel)

        SettingSwitch("Upload calls automatically", autoUpload) { autoUpload = it; p.autoUpload = it }
        SettingSwitch("Open the note screen after a call", popup) { popup = it; p.popupAfterCall = it }

        SyncBar()
        OutlinedButton(onClick = { Sync.now(ctx) }, content = labels.syncNowLabel)

        Text("Permissions", fontWeight = FontWeight.SemiBold)
        if (granted) Text("Call log, phone and notifications are allowed.", fontSize = 13.sp)
        else {
            Text("Allow call log, phone and notifications so that calls are logged.", fontSize = 13.sp)
            Button(onClick = { ask.launch(perms.toTypedArray()) }, content = labels.allowLabel)
            if (refused) OutlinedButton(onClick = { open(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) }, content = labels.openAppSettingsLabel)
        }
        if (!ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName))
            OutlinedButton(onClick = { open(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) }, content = labels.batteryOptimisationLabel)
        if (!Settings.canDrawOverlays(ctx))
            OutlinedButton(onClick = { open(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) }, content = labels.displayOverAppsLabel)

        OutlinedButton(onClick = { updateMsg = ""; updateRequest++ }, content = labels.checkForUpdatesLabel)
        if (updateRequest > 0) UpdateChecker(updateRequest, true) { updateMsg = it }
        if (updateMsg.isNotEmpty()) Text(updateMsg, fontSize = 13.sp)

        Button(onClick = { askLogout = true }, content = labels.logOutLabel)
    }
    if (askLogout) AlertDialog(
        onDismissRequest = { askLogout = false },
        title = labels.logOutTitle,
        text = { Text("Calls not yet uploaded and reminders on this phone are removed.") },
        confirmButton = {
            TextButton(onClick = { askLogout = false; scope.launch { performLogout(ctx, p, onLoggedOut) } }, content = labels.confirmLogOutLabel)
        },
        dismissButton = { TextButton(onClick = { askLogout = false }, content = labels.cancelLabel) },
    )
}

@Composable
private fun SettingSwitch(label: String, value: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(value, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(value, null)
    }
}

/** The tick that lists key on to reload, bumped by tickerLoop while shown. */
@Composable
fun Ticker(): Int {
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { tickerLoop(tick) }
    return tick.intValue
}

/** Last sync time, the last sync error and what waits in the outbox. */
@Composable
fun SyncBar() {
    val ctx = LocalContext.current
    val tick = Ticker()
    val p = remember { Prefs.get(ctx) }
    val last = remember(tick) { p.lastSyncAt }
    val err = remember(tick) { p.lastSyncError }
    val queued = remember(tick) { p.outbox().length() }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Row {
            Text(if (last > 0) "Synced " + Fmt.relative(last) else "Not synced yet", Modifier.weight(1f), color = Muted, fontSize = 12.sp)
            if (queued > 0) Text("$queued waiting to upload", color = Waiting, fontSize = 12.sp)
        }
        if (err.isNotEmpty()) Text(err, color = Overdue, fontSize = 12.sp)
    }
}

fun dirIcon(direction: String?): String = when (direction) {
    "incoming" -> "↙"
    "outgoing" -> "↗"
    "missed" -> "✕"
    "manual" -> "✎"
    else -> "•"
}

fun dirLabel(direction: String?): String = when (direction) {
    "incoming" -> "Incoming"
    "outgoing" -> "Outgoing"
    "missed" -> "Missed"
    "manual" -> "Entry"
    else -> "Call"
}
