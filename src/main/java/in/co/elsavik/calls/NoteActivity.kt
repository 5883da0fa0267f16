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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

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
        i.getStringExtra("key") != null -> Target(key = i.getStringExtra("key"))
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
