/*
 * Holds fixed pieces of the note screen's UI as composable lambdas, each created once and kept in
 * one object so callers can pass the same instance every time. None of them takes parameters or
 * reads state, and their colors come from the top-level values Muted, brand and waiting.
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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletons_NoteActivityKt {

    // Dropdown arrow shown at the end of a picker field.
    internal val `lambda$32410401`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Filled.ArrowDropDown, null, modifier = Modifier.size(20.dp), tint = Muted)
    }

    internal val `lambda$_1346654141`: @Composable () -> Unit = {
        androidx.compose.material3.Text("Clear", color = Muted)
    }

    /**
     * The description is null, so screen readers treat this check mark as decorative.
     */
    internal val `lambda$1759528394`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Filled.Check, null, modifier = Modifier.size(18.dp), tint = brand)
    }

    /**
     * Unlike the other icons, this one has a spoken description, so screen readers announce the
     * close action; it is tinted white.
     */
    internal val `lambda$1330047797`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(Icons.Filled.Close, "Close (keeps it for later)", tint = Color.White)
    }

    /**
     * This lambda only shows the one-hour notice; nothing here checks the time limit.
     */
    internal val `lambda$_667481653`: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            "Saved details can be changed only within 1 hour of the call. You can still add a follow-up.",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = waiting,
            fontSize = 12.sp
        )
    }

    /**
     * Lambdas with a RowScope receiver run only inside a row-based slot such as a button's
     * content, so each one lays out its children in a row.
     */
    internal val `lambda$1280445214`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Skip", color = Muted)
    }

    internal val `lambda$_1748451297`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Discard", color = Muted)
    }

    internal val `lambda$_1889503874`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Cancel", color = Muted)
    }

    internal val `lambda$2017901924`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Close", color = Muted)
    }

    /**
     * The 16dp icon, a 6dp gap and the bold label sit side by side, in that order, in the row.
     */
    internal val `lambda$_351347050`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(Icons.Filled.DateRange, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        androidx.compose.material3.Text("Add follow-up", fontWeight = FontWeight.SemiBold)
    }
}
