/*
 * Hosts the Compose UI, holding the selected tab and an update-check counter as state. Launch and
 * later intents set the tab through the "tab" extra and can bump the counter with "check_update".
 */
package `in`.co.elsavik.calls

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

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
