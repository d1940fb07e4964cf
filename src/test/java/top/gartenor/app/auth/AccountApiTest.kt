/*
 * Calls the account endpoints against a backend process shared by the class, going through
 * ZgAuthManager's session the way the app does. Each test logs in the same account from rebuilt
 * singletons. apiError turns a failing suspend block into the ZgApiException it threw, so a test
 * can compare code, message and HTTP status. Covered cases: real-name verification, feedback,
 * versioned preferences, owned items, account state, avatars and assets, and error mapping.
 */
package top.gartenor.app.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.gartenor.app.TestBackend
import top.gartenor.app.resetAppSingletons

/** The account calls, made the way the app makes them: the manager's session around ZgAuthApi. */
@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val api = ZgAuthApi()
    private lateinit var manager: ZgAuthManager

    @Before
    fun login() = runBlocking {
        // Points zg.api.base and zg.ui.config.url back at this class's process before the manager
        // is rebuilt, since other test classes set the same system properties.
        backend.use()
        // Drops the process-wide instances so get builds a manager for this test's fresh
        // application context.
        resetAppSingletons()
        manager = ZgAuthManager.get(ApplicationProvider.getApplicationContext<Context>())
        manager.login("13800000002", "blue2026")
    }

    /**
     * Runs the block to completion and returns its exception; if the block succeeds or throws some
     * other type, the cast fails the test.
     */
    private fun apiError(block: suspend () -> Unit): ZgApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ZgApiException

    @Test
    fun realNameVerification() = runBlocking<Unit> {
        // The server rejects this number with invalid_id_number, and the status must stay
        // untouched.
        val bad = apiError { manager.submitVerification("李蓝", "110105194912310021") }
        assertEquals("invalid_id_number" to "身份证号码无效", bad.code to bad.message)
        assertEquals("none", manager.user?.realnameStatus)
        // Padded name and lowercase check digit are accepted; the stored tail 002X shows the x
        // comes back upper-cased.
        manager.submitVerification(" 李蓝 ", "11010519491231002x")
        assertEquals(ZgUser.STATUS_VERIFIED, manager.user?.realnameStatus)
        // accountFlow must carry the same update as user so observers of the flow see it.
        assertEquals(ZgUser.STATUS_VERIFIED, manager.accountFlow.value?.realnameStatus)
        assertEquals("002X", manager.user?.idTail)
        assertEquals("李*", manager.user?.maskedRealName)
    }

    @Test
    fun feedbackIsAcceptedAndEmptyFeedbackRejected() = runBlocking<Unit> {
        manager.submitFeedback("下单很顺畅", "13800000002")
        assertEquals("invalid_feedback", apiError { manager.submitFeedback(" ", "") }.code)
    }

    @Test
    fun prefsAreVersionedAndFilteredByKey() = runBlocking<Unit> {
        // Each value is paired with the version the client last saw; 0 for keys not yet stored.
        manager.withSession { api.putPrefs(it, mapOf("theme" to ("dark" to 0), "lang" to ("zh" to 0))) }
        // theme is now at version 1, so a write based on version 0 is stale and is reported in
        // conflicts instead of applied.
        val stale = manager.withSession { api.putPrefs(it, mapOf("theme" to ("light" to 0))) }
        assertEquals("theme", stale.getJSONArray("conflicts").getString(0))
        // force applies the write despite the conflict; theme goes from version 1 to 2, which the
        // next lines read back.
        manager.withSession { api.putPrefs(it, mapOf("theme" to ("light" to 0)), force = true) }
        val prefs = manager.withSession { api.getPrefs(it, listOf("theme")) }
        assertEquals(listOf("theme"), prefs.keys().asSequence().toList())
        assertEquals("light", prefs.getJSONObject("theme").getString("value"))
        assertEquals(2, prefs.getJSONObject("theme").getInt("version"))
        // Without a key filter both stored keys, theme and lang, come back.
        assertEquals(2, manager.withSession { api.getPrefs(it) }.length())
    }

    @Test
    fun ownedItemsAndAccountStateRoundTrip() = runBlocking<Unit> {
        // The duplicate is dropped while first-seen order is kept: item_a, item_b, item_a becomes
        // ["item_a","item_b"].
        manager.withSession { api.putOwned(it, "favorites", listOf("item_a", "item_b", "item_a")) }
        val owned = manager.withSession { api.getOwned(it) }.getJSONObject("owned").getJSONArray("favorites")
        assertEquals("[\"item_a\",\"item_b\"]", owned.toString())
        manager.withSession { api.putAccountState(it, JSONObject().put("onboarded", true)) }
        assertEquals(true, manager.withSession { api.getAccountState(it) }.getBoolean("onboarded"))
    }

    @Test
    fun avatarsAndAssetsRoundTrip() = runBlocking<Unit> {
        val userId = manager.user!!.id
        manager.withSession { api.putAvatars(it, JSONObject().put("current", "avatar-1.jpg")) }
        assertEquals("avatar-1.jpg", manager.withSession { api.getAvatars(it) }.getString("current"))
        assertEquals("avatar-1.jpg", manager.withSession { api.getUserAvatar(it, userId) }?.getString("current"))
        // Looking up an id that has no avatar record returns null rather than throwing.
        assertNull(manager.withSession { api.getUserAvatar(it, "u1001") })
        manager.withSession { api.putAsset(it, "avatar", userId, "aGVsbG8=") }
        assertEquals("aGVsbG8=", manager.withSession { api.getAsset(it, "avatar", userId) })
        assertNull(manager.withSession { api.getAsset(it, "avatar", "someone-else") })
        // A payload of characters outside the base64 alphabet is refused with invalid_asset.
        assertEquals("invalid_asset", apiError { manager.withSession { api.putAsset(it, "avatar", userId, "***") } }.code)
    }

    @Test
    fun serverErrorsCarryTheirCodeAndMessage() {
        val wrongOld = apiError { manager.changePassword("not-mine-1", "blue2027x") }
        assertEquals(Triple("wrong_password", "旧密码错误", 400), Triple(wrongOld.code, wrongOld.message, wrongOld.status))
        val sameAsOld = apiError { manager.changePassword("blue2026", "blue2026") }
        assertEquals("新密码不能与旧密码相同", sameAsOld.message)
        // Calls ZgAuthApi directly, without a session, for a number the server does not know.
        val unknown = apiError { api.login("13900000000", "whatever1") }
        assertEquals("account_not_found" to "该手机号尚未注册", unknown.code to unknown.message)
    }

    companion object {
        private val backend by lazy { TestBackend() }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
