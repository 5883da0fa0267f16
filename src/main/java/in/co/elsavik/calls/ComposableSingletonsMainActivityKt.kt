/*
 * Keeps fixed Compose content (text labels and one add icon) as properties of a single object, so
 * each lambda is created once and reused rather than rebuilt on every recomposition. Lambdas with
 * no receiver fit plain composable slots, while the RowScope ones fit row-based content slots such
 * as Material3 button content.
 */
package `in`.co.elsavik.calls

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, stateless composable lambdas (labels and icons) used by the MainActivity screens.
 */
internal object ComposableSingletonsMainActivityKt {
    internal val lambda_853037367: @Composable () -> Unit = { Text("Mobile number") }
    internal val lambda_150221806: @Composable () -> Unit = { Text("Password") }
    internal val lambda_562726913: @Composable () -> Unit = { Text("Add entry") }
    /**
     * The null content description marks the icon as decorative, so screen readers skip it and any
     * spoken meaning must come from nearby content.
     */
    internal val lambda_199154398: @Composable () -> Unit = { Icon(Icons.Filled.Add, null) }
    internal val lambda_832765674: @Composable RowScope.() -> Unit = { Text("Log out") }
    internal val lambda_903776493: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val lambda_1411146950: @Composable RowScope.() -> Unit = { Text("Log in as someone else") }
    internal val lambda_1142368717: @Composable RowScope.() -> Unit = { Text("Switch company") }
    internal val lambda_1145353595: @Composable RowScope.() -> Unit = { Text("Sync now") }
    internal val lambda_201144224: @Composable RowScope.() -> Unit = { Text("Allow") }
    internal val lambda_726143017: @Composable RowScope.() -> Unit = { Text("Open app settings") }
    /**
     * Same text as the earlier log-out label but a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val lambda_1412555307: @Composable RowScope.() -> Unit = { Text("Log out") }
    internal val lambda_784076395: @Composable RowScope.() -> Unit = { Text("Turn off battery optimisation") }
    internal val lambda_749252458: @Composable RowScope.() -> Unit = { Text("Allow display over other apps") }
    internal val lambda_1941781784: @Composable RowScope.() -> Unit = { Text("Check for updates") }
    /**
     * Unlike the labels above it, this lambda has no RowScope receiver, so it cannot be passed
     * where one is required.
     */
    internal val lambda_1554266542: @Composable () -> Unit = { Text("Log out?") }
}
