/*
 * Maps follow-up status keys to display labels and accent colours. keys lists only the three
 * closed states, while label also covers "pending" and returns an empty string for any other key.
 */
package `in`.co.elsavik.calls

import androidx.compose.ui.graphics.Color

/** Follow-up statuses that count as closed, with their labels and colours. */
object ClosedStatuses {
    val keys = listOf("done", "closed", "cancelled")

    fun label(k: String?) = when (k) {
        "done" -> "Done"
        "closed" -> "Closed"
        "cancelled" -> "Cancelled"
        "pending" -> "Follow up"
        else -> ""
    }

    /** Accent: closed = slate grey, cancelled = the overdue colour,
     * anything else = the ok colour. */
    fun color(k: String?): Color = when (k) {
        "closed" -> Color(0xFF475569)
        "cancelled" -> Overdue
        else -> Ok
    }
}
