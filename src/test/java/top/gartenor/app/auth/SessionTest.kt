/*
 * Checks ZgAuthManager's session handling against a backend process shared by the class, with the
 * tokens held in the zg_auth shared preferences. Each test starts from rebuilt singletons and logs
 * in one account. Covered cases: restore at start followed by a server check, refresh of an
 * expired access token before use, one refresh-and-retry on a 401, ending the session when the
 * retry is still refused, token_invalid when the refresh is rejected, and logout. eventually polls
 * for effects that land after the call returns.
 */
package top.gartenor.app.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.gartenor.app.TestBackend
import top.gartenor.app.resetAppSingletons

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Getters, so each access uses the current test's application and preferences.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("zg_auth", Context.MODE_PRIVATE)
    private val api get() = ZgAuthApi()

    @Before
    fun fresh() {
        backend.use()
        resetAppSingletons()
    }

    private fun login(): ZgAuthManager = ZgAuthManager.get(context).also { runBlocking { it.login("13800000002", "blue2026") } }

    /**
     * Polls every 50 ms; check throws IllegalStateException once 5 s pass without the condition.
     */
    private fun eventually(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            Thread.sleep(50)
        }
    }

    @Test
    fun sessionIsRestoredAtStartAndCheckedWithMe() = runBlocking<Unit> {
        login()
        // Renames through the raw API with the stored token, so the manager can only learn the new
        // name from the server.
        api.updateNickname(prefs.getString("access_token", null)!!, "改过的名字")
        resetAppSingletons()
        val restored = ZgAuthManager.get(context)
        // The phone is available at once from the stored session, while the new nickname arrives
        // later from the background me call.
        assertEquals("13800000002", restored.user?.phone)
        eventually { restored.user?.nickname == "改过的名字" }
    }

    @Test
    fun expiredAccessTokenIsRefreshedBeforeUse() = runBlocking<Unit> {
        // Its init calls use(), so the login below targets this one-second-token process; it must
        // be built before login().
        val shortLived = TestBackend(tokenTtl = 1)
        try {
            val manager = login()
            val first = prefs.getString("access_token", null)
            // The stored token already counts as expired here, so withSession refreshes first,
            // hands the block a new token, and saves it.
            val used = manager.withSession { token -> api.me(token); token }
            assertNotEquals(first, used)
            assertEquals(used, prefs.getString("access_token", null))
        } finally {
            shortLived.stop()
            // use() changed global properties, so the class backend is pointed at again after this
            // process stops.
            backend.use()
        }
    }

    @Test
    fun a401IsRefreshedAndRetriedOnce() = runBlocking<Unit> {
        val manager = login()
        // A refresh elsewhere retires the access token the manager holds.
        api.refresh(prefs.getString("refresh_token", null)!!)
        // The first call gets a 401; the manager refreshes and retries once, and the retry
        // succeeds.
        manager.updateNickname("重试成功")
        assertEquals("重试成功", manager.user?.nickname)
        assertEquals("重试成功", manager.accountFlow.value?.nickname)
    }

    @Test
    fun aRetryStillRefusedEndsTheSession() = runBlocking<Unit> {
        val manager = login()
        // The block throws 401 on every call, so the retry after refresh is refused too; the error
        // propagates and user, accountFlow and every stored preference are cleared.
        val error = runCatching { manager.withSession<Unit> { throw ZgApiException("unauthorized", "未登录", status = 401) } }
        assertEquals(401, (error.exceptionOrNull() as ZgApiException).status)
        assertNull(manager.user)
        assertNull(manager.accountFlow.value)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun aRejectedRefreshReportsTheSessionInvalid() = runBlocking<Unit> {
        val manager = login()
        val other = api.login("13800000002", "blue2026")
        api.changePassword(other.accessToken, "blue2026", "blue2027x")
        // The password change revoked the refresh token, so the manager's refresh is rejected and
        // surfaces as token_invalid.
        val error = runCatching { manager.updateNickname("不会成功") }.exceptionOrNull() as ZgApiException
        assertEquals("token_invalid", error.code)
        api.changePassword(api.login("13800000002", "blue2027x").accessToken, "blue2027x", "blue2026")
    }

    @Test
    fun logoutClearsLocalStateAndTellsTheServer() = runBlocking<Unit> {
        val manager = login()
        val refreshToken = prefs.getString("refresh_token", null)!!
        manager.logout()
        assertNull(manager.user)
        assertTrue(prefs.all.isEmpty())
        // Server revocation may land after logout returns, so the test waits until the old refresh
        // token is refused before asserting its status.
        eventually { runCatching { runBlocking { api.refresh(refreshToken) } }.exceptionOrNull() is ZgApiException }
        val error = runCatching { api.refresh(refreshToken) }.exceptionOrNull() as ZgApiException
        assertEquals(401, error.status)
    }

    companion object {
        /**
         * Lazy, so one process serves every test in the class and is stopped in stopBackend.
         */
        private val backend by lazy { TestBackend() }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }
}
