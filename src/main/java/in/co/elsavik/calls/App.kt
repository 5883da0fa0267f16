/*
 * Creates the notification channels on every process start and, only for a logged-in user,
 * schedules periodic background sync.
 */
package `in`.co.elsavik.calls

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Ensure notification channels exist (Android 8+); they are (re)created on every launch.
        Notifier.createChannels(this)
        if (Prefs.get(this).isLoggedIn) Sync.schedulePeriodic(this)
    }
}
