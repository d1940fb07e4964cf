package top.gartenor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import android.app.Activity
import android.content.Context
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import top.gartenor.app.auth.ZgAuthManager

/** Starts each test as a new process would: fresh singletons, the stand-in backend, then MainActivity. */
abstract class AppTestBase {
    open val backend: TestBackend get() = TestBackend.default

    @get:Rule(order = 0)
    val fresh = object : ExternalResource() {
        override fun before() {
            backend.use()
            resetAppSingletons()
            repairComposeDispatcher()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val auth: ZgAuthManager get() = ZgAuthManager.get(context)

    fun login(phone: String = SELLER_PHONE, password: String = SELLER_PASSWORD) = runBlocking { auth.login(phone, password) }

    /** MainActivity is started by the rule; this lets it settle (after a login, on the home shell). */
    fun launch() = compose.waitForIdle()

    /** Answers the activity that the app started for a result, as the picker or camera would. */
    fun answerStartedActivity(data: Intent?, check: (Intent) -> Unit = {}) {
        compose.runOnUiThread {
            val started = shadowOf(compose.activity).nextStartedActivityForResult
            check(started.intent)
            shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        }
        compose.waitForIdle()
    }

    fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Types into the text field at [index] among the fields on screen. */
    fun type(index: Int, value: String) {
        // Through the field's SetText semantics action, as an input method's commit would.
        compose.onAllNodes(hasSetTextAction())[index].performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(value)) }
    }

    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    companion object {
        const val SELLER_PHONE = "13800000001"
        const val SELLER_PASSWORD = "whale2026"
        const val BUYER_PHONE = "13800000002"
        const val BUYER_PASSWORD = "blue2026"
    }
}
