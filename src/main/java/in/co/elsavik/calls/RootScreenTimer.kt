/*
 * Loops until its coroutine is cancelled; only Home with an empty token switches to Login, leaving
 * other screens untouched.
 */
package `in`.co.elsavik.calls

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Every 3 s, sends the user back to login once the token is cleared.
internal suspend fun rootScreenTimer(p: Prefs, screen: MutableState<Screen>) {
    while (true) {
        if (screen.value == Screen.Home && p.token.isEmpty()) screen.value = Screen.Login
        delay(3_000)
    }
}
