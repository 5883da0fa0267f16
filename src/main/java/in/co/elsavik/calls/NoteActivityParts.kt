/*
 * Holds fixed pieces of the note screen's UI as composable lambdas, each created once and kept in
 * one object so callers can pass the same instance every time. None of them takes parameters or
 * reads state, and their colors come from the top-level values Muted, Brand and Waiting.
 */
package `in`.co.elsavik.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object NoteActivityParts {

    // Dropdown arrow shown at the end of a picker field.
    internal val dropDownIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowDropDown, null, modifier = Modifier.size(20.dp), tint = Muted)
    }

    internal val clearLabel: @Composable () -> Unit = {
        Text("Clear", color = Muted)
    }

    /**
     * The description is null, so screen readers treat this check mark as decorative.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp), tint = Brand)
    }

    /**
     * Unlike the other icons, this one has a spoken description, so screen readers announce the
     * close action; it is tinted white.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Close (keeps it for later)", tint = Color.White)
    }

    /**
     * This lambda only shows the one-hour notice; nothing here checks the time limit.
     */
    internal val lockedNotice: @Composable () -> Unit = {
        Text(
            "Saved details can be changed only within 1 hour of the call. You can still add a follow-up.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Waiting,
            fontSize = 12.sp
        )
    }

    /**
     * Lambdas with a RowScope receiver run only inside a row-based slot such as a button's
     * content, so each one lays out its children in a row.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit = {
        Text("Skip", color = Muted)
    }

    internal val discardLabel: @Composable RowScope.() -> Unit = {
        Text("Discard", color = Muted)
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = Muted)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close", color = Muted)
    }

    /**
     * The 16dp icon, a 6dp gap and the bold label sit side by side, in that order, in the row.
     */
    internal val addFollowupLabel: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.DateRange, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Add follow-up", fontWeight = FontWeight.SemiBold)
    }
}
