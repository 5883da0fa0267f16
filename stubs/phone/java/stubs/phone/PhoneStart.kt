/*
 * The start of the app as a phone's launcher does it, under Robolectric: App is created, the call
 * log and a network are there, and MainActivity is launched. Prints the texts on screen and, with
 * native graphics (x86), writes target/start.png. Run through the README's start command.
 */
package stubs.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.co.elsavik.calls.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(PhoneRunner::class)
class PhoneStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Phone.setUp(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The update check at start talks to the server; give it a moment to answer.
            try { compose.waitUntil(8_000) { compose.onAllNodes(hasText("Update now")).fetchSemanticsNodes().isNotEmpty() } } catch (_: Throwable) {}
            compose.waitForIdle()
            println("---- on screen ----")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().forEach { n -> n.config[SemanticsProperties.Text].forEach { println(it.text) } }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- screenshot: target/start.png")
            }
        }
    }
}
