/*
 * Increments the given Compose int state by one, so its readers see the change.
 */
package `in`.co.elsavik.calls

import androidx.compose.runtime.MutableIntState

/** Bumps the note screen's tick counter by one. */
internal suspend fun noteScreenTick(tick: MutableIntState) {
    tick.intValue++
}
