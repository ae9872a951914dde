/*
 * Base class for Robolectric UI tests that start MainActivity with ActivityScenario and act on it
 * through Compose semantics. Tests call launch before pressBack or pick, because both dereference
 * the scenario. launch closes any earlier activity first, so a second launch reads stored data
 * afresh. After each test the activity is closed.
 */
package com.belneno.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity and drives it as a person would: fields by label, buttons by text, and the
 * system pickers answered with a Uri.
 */
abstract class AppTest {
    /**
     * An empty rule is used because ActivityScenario, not the rule, starts the activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    val context: Context = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch() {
        // Closing the earlier scenario lets a test relaunch in the middle to show that data came
        // from storage, not from on-screen state.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    fun click(text: String) {
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun type(label: String, text: String) {
        // The editable node is matched by its label text, and its whole content is replaced. This
        // helper doesn't wait for idle afterwards.
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    fun waitFor(text: String, substring: Boolean = false) {
        // Polls for up to 20 seconds. With substring true, "ab42cd" also matches a longer terminal
        // text that contains it.
        compose.waitUntil(20_000) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    fun pressBack() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Answers the picker that the app started last. */
    fun pick(uri: Uri?) {
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Takes the intent the app last started for a result. A null uri answers with
            // RESULT_CANCELED, anything else with RESULT_OK and the uri as data.
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }
}
