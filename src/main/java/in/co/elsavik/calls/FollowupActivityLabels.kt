/*
 * Keeps five fixed text labels as composable lambdas in one object, so each is built once and
 * reused. The RowScope lambdas fit row-shaped content slots, such as a Material 3 button's
 * content, while the plain ones take no receiver.
 */
package `in`.co.elsavik.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Holds the shared composable lambdas used by [FollowupActivity] for its button and field labels.
 */
object FollowupActivityLabels {
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val callLabel: @Composable RowScope.() -> Unit = {
        Text("Call")
    }
    internal val commentLabel: @Composable () -> Unit = {
        Text("Comment")
    }
    /**
     * Only this label sets a size, 12 sp; the others use the surrounding default text style.
     */
    internal val pickLabel: @Composable () -> Unit = {
        Text("Pick…", fontSize = 12.sp)
    }
    internal val markDoneLabel: @Composable RowScope.() -> Unit = {
        Text("Mark done")
    }
}
