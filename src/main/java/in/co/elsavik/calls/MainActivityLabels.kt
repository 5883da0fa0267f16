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
internal object MainActivityLabels {
    internal val mobileNumberLabel: @Composable () -> Unit = { Text("Mobile number") }
    internal val passwordLabel: @Composable () -> Unit = { Text("Password") }
    internal val addEntryLabel: @Composable () -> Unit = { Text("Add entry") }
    /**
     * The null content description marks the icon as decorative, so screen readers skip it and any
     * spoken meaning must come from nearby content.
     */
    internal val addIcon: @Composable () -> Unit = { Icon(Icons.Filled.Add, null) }
    internal val logOutLabel: @Composable RowScope.() -> Unit = { Text("Log out") }
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    internal val logInAsSomeoneElseLabel: @Composable RowScope.() -> Unit = { Text("Log in as someone else") }
    internal val switchCompanyLabel: @Composable RowScope.() -> Unit = { Text("Switch company") }
    internal val syncNowLabel: @Composable RowScope.() -> Unit = { Text("Sync now") }
    internal val allowLabel: @Composable RowScope.() -> Unit = { Text("Allow") }
    internal val openAppSettingsLabel: @Composable RowScope.() -> Unit = { Text("Open app settings") }
    /**
     * Same text as the earlier log-out label but a separate value, so editing one leaves the other
     * unchanged.
     */
    internal val confirmLogOutLabel: @Composable RowScope.() -> Unit = { Text("Log out") }
    internal val batteryOptimisationLabel: @Composable RowScope.() -> Unit = { Text("Turn off battery optimisation") }
    internal val displayOverAppsLabel: @Composable RowScope.() -> Unit = { Text("Allow display over other apps") }
    internal val checkForUpdatesLabel: @Composable RowScope.() -> Unit = { Text("Check for updates") }
    /**
     * Unlike the labels above it, this lambda has no RowScope receiver, so it cannot be passed
     * where one is required.
     */
    internal val logOutTitle: @Composable () -> Unit = { Text("Log out?") }
}
