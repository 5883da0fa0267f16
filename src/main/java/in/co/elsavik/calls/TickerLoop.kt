/*
 * The first increment is immediate; the loop stops only when its coroutine is cancelled.
 */
package `in`.co.elsavik.calls

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

// Bumps the tick every 4 s.
internal suspend fun tickerLoop(tick: MutableIntState) {
    while (true) { tick.intValue++; delay(4_000) }
}
