/*
 * Checks app updates end to end. A real APK of this package is built with aapt at a chosen version
 * code and served beside a version file. The tests then drive the update dialog, the
 * install-permission step and the hand-over to the installer. They also cover the daily check and
 * the refusal of a download that is not newer. serve must run before the app looks for an update;
 * calling it again replaces both routes.
 */
package `in`.co.elsavik.calls

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.phone.PhoneRunner
import java.io.File

/** App update: the dialog, install permission, download and hand-over; checks and refusals. */
@RunWith(PhoneRunner::class)
class UpdateTest : AppTest() {
    @get:Rule val ui = createEmptyComposeRule()

    /** Our own package as an APK of [code], built with aapt; served as the update. */
    private fun serve(code: Int) {
        val f = File.createTempFile("app", ".apk")
        // Packages the app's manifest and resources with the version code forced to [code],
        // against framework resources at a fixed path; a non-zero exit from aapt fails the test.
        val p = ProcessBuilder("aapt", "package", "-f", "--replace-version", "-M", "src/main/AndroidManifest.xml",
            "-S", "src/main/res", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "--version-code", "$code", "--version-name", "2.5.3", "-F", f.path).inheritIO().start()
        assertEquals(0, p.waitFor())
        // Read into memory and the temp file deleted, so the route serves the same bytes on every
        // request.
        val bytes = f.readBytes().also { f.delete() }
        server.on("GET /app/version.json", """{"versionCode":$code,"versionName":"2.5.3","apk":"elsavik-calls.apk",
            "notes":"Faster sync","required":false}""")
        server.on("GET /app/elsavik-calls.apk") { _, _ -> MockResponse().setBody(Buffer().write(bytes)) }
    }

    @Test fun updateAsksForInstallPermissionThenDownloadsAndInstalls() {
        logIn()
        // The test expects version 13 to be offered as newer than the installed app.
        serve(13)
        ActivityScenario.launch(MainActivity::class.java).use {
            ui.waitText("Update to version 2.5.3")
            ui.onNodeWithText("Update now").performClick()
            // Without install permission, the first tap opens the unknown-sources settings for
            // this package.
            val perm = shadowOf(app).nextStartedActivity
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.action)
            assertEquals("package:in.co.elsavik.calls", perm.data.toString())
            ui.waitText("Install unknown apps")

            // With the permission granted, the second tap downloads the APK and starts the
            // installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            ui.onNodeWithText("Update now").performClick()
            val install = waitFor("installer") { shadowOf(app).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            // The installer receives the APK as a content URI under the app's file-provider
            // authority.
            assertEquals("content", install.data!!.scheme)
            assertEquals("in.co.elsavik.calls.files", install.data!!.authority)
        }
    }

    @Test fun checksAtMostDailyAndRefusesWhatIsNotNewer() {
        logIn()
        serve(13)
        // The first check finds version 13 and posts notification 1003; a second call sends no new
        // request.
        runBlocking { Updater.dailyCheck(app) }
        assertNotNull(notification(1003))
        val asked = server.sent("GET /app/version.json").size
        runBlocking { Updater.dailyCheck(app) }
        assertEquals(asked, server.sent("GET /app/version.json").size)

        // Now the server offers code 12 while the Update expects 13, so download has to check the
        // file itself and reject it.
        serve(12)
        val u = Updater.Update(13, "2.5.3", "https://www.calls-server.example/app/elsavik-calls.apk", "", false)
        val err = runCatching { runBlocking { Updater.download(app, u) {} } }.exceptionOrNull()
        assertEquals("The downloaded file is not a newer ElsaVik Calls app.", err?.message)
        // The refused download leaves the updates cache folder empty.
        assertEquals(0, File(app.cacheDir, "updates").list()!!.size)

        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("tab", 2)).use {
            // A manual check against the served code 12 reports that nothing is newer.
            ui.onNodeWithText("Check for updates").performScrollTo().performClick()
            ui.waitText("You have the latest version.")
        }
    }
}
