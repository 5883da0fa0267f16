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
object ComposableSingletonsFollowupActivity {
    internal val `lambda$_725234940`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }
    internal val `lambda$922103384`: @Composable RowScope.() -> Unit = {
        Text("Call")
    }
    internal val `lambda$457414699`: @Composable () -> Unit = {
        Text("Comment")
    }
    /**
     * Only this label sets a size, 12 sp; the others use the surrounding default text style.
     */
    internal val `lambda$370460070`: @Composable () -> Unit = {
        Text("Pick…", fontSize = 12.sp)
    }
    internal val `lambda$940129499`: @Composable RowScope.() -> Unit = {
        Text("Mark done")
    }
}
