/*
 * Checks for an app update and shows a dialog that lets the user download and install it. The
 * check runs again each time request changes; its result is held in Compose state together with
 * dismissal, download progress, error text and a permission flag. startUpdate receives setters for
 * that state as lambdas, so the dialog redraws as the download moves on. A required update cannot
 * be dismissed or closed with Later.
 */
package `in`.co.elsavik.calls

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Checks for app updates and shows a dialog if one is available. */
@Composable
fun UpdateChecker(request: Int, manual: Boolean, onManualDone: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var update by remember { mutableStateOf<Updater.Update?>(null) }
    var dismissed by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf(-1) }   // -1 = idle, >= 0 = downloading %
    var error by remember { mutableStateOf("") }
    var needPermission by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever request changes.
    LaunchedEffect(request) {
        // A thrown exception is turned into null, so a failed check hides the dialog just as "no
        // update" does.
        val result = try {
            Updater.check(context)
        } catch (e: Exception) {
            null
        }
        update = result
        // Resetting dismissed lets a new request show the dialog again even after the user tapped
        // Later.
        dismissed = false
        // The empty string means an update was found, because the dialog itself tells the user.
        if (manual) onManualDone(if (result == null) "You have the latest version." else "")
    }

    // Re-check install permission when returning from system settings.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(needPermission) {
        if (needPermission) {
            // The block runs on every resume until needPermission turns false, which restarts this
            // effect with a new key and cancels the loop.
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                if (Updater.canInstall(context)) needPermission = false
            }
        }
    }

    val u = update ?: return
    // The required flag overrides dismissed, so a required update keeps the dialog on screen.
    if (dismissed && !u.required) return

    // While progress is 0 or more, a download is running, and dismissal and both buttons are
    // blocked.
    AlertDialog(
        onDismissRequest = { if (!u.required && progress < 0) dismissed = true },
        confirmButton = {
            TextButton(
                onClick = { startUpdate(context, scope, u, needPermission = { needPermission = it }, onProgress = { progress = it }, onError = { error = it }, onDone = { progress = -1 }) },
                enabled = progress < 0,
            ) { Text("Update now") }
        },
        dismissButton = {
            if (!u.required) TextButton(onClick = { dismissed = true }, enabled = progress < 0) { Text("Later") }
        },
        title = { Text("Update to version ${u.name}") },
        text = {
            Column {
                if (u.notes.isNotBlank()) Text(u.notes)
                if (needPermission) {
                    Text("\nAllow \"Install unknown apps\" for ElsaVik Calls, then come back and tap Update now.", color = Waiting)
                }
                if (progress >= 0) {
                    Text("\nDownloading… $progress%")
                    // A progress of 45 becomes 0.45 for the indicator.
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                }
                if (error.isNotEmpty()) Text("\n$error", color = Overdue)
            }
        },
    )
}

private fun startUpdate(
    context: Context,
    scope: CoroutineScope,
    u: Updater.Update,
    needPermission: (Boolean) -> Unit,
    onProgress: (Int) -> Unit,
    onError: (String) -> Unit,
    onDone: () -> Unit,
) {
    // Without install permission, the code only sets the flag and opens settings, and nothing is
    // downloaded; the user must tap Update now again.
    if (!Updater.canInstall(context)) {
        needPermission(true)
        Updater.openInstallPermission(context)
        return
    }
    onError("")
    // Setting progress to 0 disables the buttons right away, before the coroutine starts.
    onProgress(0)
    scope.launch {
        try {
            val file = Updater.download(context, u, onProgress)
            // Progress is reset to -1 before install, and also on failure, so the buttons are
            // enabled again.
            onDone()
            Updater.install(context, file)
        } catch (e: Exception) {
            onDone()
            onError(friendly(e))
        }
    }
}
