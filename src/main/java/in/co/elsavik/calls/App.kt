/*
 * Creates the notification channels on every process start and, only for a logged-in user,
 * schedules periodic background sync.
 */
package `in`.co.elsavik.calls

import android.app.Application
import android.content.Context

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val ctx = this
        // Ensure notification channels exist (Android 8+); they are (re)created on every launch.
        Notifier.createChannels(ctx)
        if (Prefs.get(ctx).isLoggedIn) Sync.schedulePeriodic(ctx)
    }
}
