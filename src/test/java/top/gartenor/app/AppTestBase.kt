package top.gartenor.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.robolectric.annotation.Config
import top.gartenor.app.auth.ZgAuthManager

/** Starts each test as a new process would: fresh singletons, the stand-in backend, then MainActivity. */
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    open val backend: TestBackend get() = TestBackend.default

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val auth: ZgAuthManager get() = ZgAuthManager.get(context)

    @Before
    fun startFresh() {
        backend.use()
        resetAppSingletons()
        repairComposeDispatcher()
    }

    fun login(phone: String = SELLER_PHONE, password: String = SELLER_PASSWORD) = runBlocking { auth.login(phone, password) }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.waitForIdle() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Types into the text field at [index] among the fields on screen. */
    fun type(index: Int, value: String) {
        compose.onAllNodes(hasSetTextAction())[index].performTextReplacement(value)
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
