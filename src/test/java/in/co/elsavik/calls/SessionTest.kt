/*
 * Checks login, choosing and switching company, logout, and a session ended by a cleared token,
 * all through MainActivity's Compose screens against the test server. Each step is followed by
 * reading back what Prefs holds. waitText polls because the screens change only after the network
 * calls have finished.
 */
package `in`.co.elsavik.calls

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.phone.PhoneRunner

/** Log in, choose / switch company, log out and the end of a session. */
@RunWith(PhoneRunner::class)
class SessionTest : AppTest() {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun logInThenChooseAndSwitchCompany() {
        // Answers by body content: only a body holding the quoted word secret gets a token and two
        // companies, so the first attempt with "wrong" gets the 422 validation error.
        server.on("POST /login") { _, body ->
            if (body.contains("\"secret\"")) TestServer.json(200, """{"token":"tok1","user":{"name":"Asha Rao"},
                "companies":[{"id":1,"name":"Acme Traders"},{"id":2,"name":"Beta Agencies"}]}""")
            else TestServer.json(422, """{"message":"The given data was invalid.",
                "errors":{"mobile":["These credentials do not match our records."]}}""")
        }
        server.on("POST /logout", """{"message":"Logged out"}""")
        ActivityScenario.launch(MainActivity::class.java)
        ui.onNodeWithText("Mobile number").performTextInput("9876543210")
        ui.onNodeWithText("Password").performTextInput("wrong")
        ui.onNodeWithText("Log in").performClick()
        ui.waitText("These credentials do not match our records.")
        // After a failed login the button is enabled again for another try.
        ui.onNodeWithText("Log in").assertIsEnabled()

        // Replaces the text rather than appending, so the field holds only the new password.
        ui.onNodeWithText("Password").performTextReplacement("secret")
        ui.onNodeWithText("Log in").performClick()
        ui.waitText("Choose company")
        assertEquals("tok1", prefs.token)
        assertEquals("Asha Rao", prefs.userName)
        assertEquals(2, JSONArray(prefs.companiesJson).length())

        ui.onNodeWithText("Beta Agencies").performClick()
        ui.waitText("Add entry")
        // Choosing the second company stores its id and name and enqueues both periodic and
        // immediate sync.
        assertEquals(2, prefs.companyId)
        assertEquals("Beta Agencies", prefs.companyName)
        assertEquals(1, work("sync-periodic").size)
        assertEquals(1, work("sync-now").size)

        ui.onNodeWithText("Settings").performClick()
        ui.onNodeWithText("Switch company").performScrollTo().performClick()
        ui.waitText("Choose company")
        // Leaving from the company chooser calls logout on the server once and clears the token.
        ui.onNodeWithText("Log in as someone else").performClick()
        ui.waitText("Mobile number")
        assertEquals("", prefs.token)
        assertEquals(1, server.sent("POST /logout").size)
    }

    @Test fun logOutWipesTheSessionAndA401EndsIt() {
        server.on("POST /logout", """{"message":"Logged out"}""")
        logIn()
        // A queued upload that logging out has to discard.
        prefs.saveOutbox(JSONArray().put(org.json.JSONObject().put("uid", "u1").put("op", "create")))
        // Extra tab 2 opens the tab that holds Log out.
        ActivityScenario.launch<MainActivity>(android.content.Intent(app, MainActivity::class.java).putExtra("tab", 2)).use {
            ui.onNodeWithText("Log out").performScrollTo().performClick()
            ui.onNodeWithText("Log out?").assertExists()
            // The dialog's own Log out button, told apart from the one on the screen behind it.
            ui.onNode(hasText("Log out") and hasAnyAncestor(isDialog())).performClick()
            ui.waitText("Mobile number")
            assertEquals("", prefs.token)
            assertEquals(0, prefs.outbox().length())
            assertEquals(0, prefs.companyId)
        }

        // A token cleared by a 401 sends Home back to Login.
        logIn()
        ActivityScenario.launch(MainActivity::class.java)
        ui.waitText("Add entry")
        // Clearing the token directly, as a 401 reply does, is enough to send the open home screen
        // back to login.
        prefs.token = ""
        ui.waitText("Mobile number")
        assertTrue(ui.onAllNodes(hasText("Add entry")).fetchSemanticsNodes().isEmpty())
    }
}
