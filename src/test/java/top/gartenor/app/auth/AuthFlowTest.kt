/*
 * Drives the login screens through AppTestBase and reads toasts through ShadowToast. The tests
 * cover the agreement gate on both login buttons, the agreement pages and back navigation, and
 * input filtering on the SMS form whose actions are not open. They also cover password login
 * moving from client checks to a server error to the tab bar, and a session revoked on the server
 * ending at the next start.
 */
package top.gartenor.app.auth

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import top.gartenor.app.AppTestBase
import top.gartenor.app.resetAppSingletons

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest : AppTestBase() {

    @Test
    fun loginHomeGatesBothButtonsOnTheAgreement() {
        launch()
        compose.onNodeWithContentDescription("logo").assertExists()
        click("密码登录")
        // The latest toast is reset after this check so the next assertion cannot pass on a
        // leftover toast.
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        click("手机登录")
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        assertTrue(shows("密码登录"))
    }

    @Test
    fun agreementPagesOpenAndBackReturnsHome() {
        launch()
        click("《用户协议》")
        waitFor("欢迎使用鲸鱼直购", substring = true)
        // The ‹ control is the back action on the agreement page.
        click("‹")
        waitFor("密码登录")
        click("《隐私政策》")
        waitFor("鲸鱼直购隐私政策", substring = true)
        click("‹")
        waitFor("手机登录")
    }

    @Test
    fun smsLoginIsNotOpen() {
        launch()
        compose.onNodeWithContentDescription("已同意").assertDoesNotExist()
        compose.onNodeWithText("我已阅读并同意").assertExists()
        tickAgreement()
        click("手机登录")
        waitFor("获取验证码")
        // Non-digits are dropped from the phone field: 138-0000 0001x becomes 13800000001.
        type(0, "138-0000 0001x")
        // The code field keeps digits only and at most six: 12a34567 gives 1234567, cut to 123456.
        type(1, "12a34567")
        assertTrue(shows("13800000001"))
        assertTrue(shows("123456"))
        click("获取验证码")
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        click("登录")
        assertEquals("暂未开放", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordLoginValidatesThenShowsServerErrorThenEntersHome() {
        launch()
        tickAgreement()
        click("密码登录")
        waitFor("忘记密码")
        // Both fields are bad, but only the phone message is expected first; the password length
        // message appears once the phone is valid.
        type(0, "12345")
        type(1, "abc")
        click("登录")
        waitFor("请输入正确的手机号")
        type(0, SELLER_PHONE)
        click("登录")
        waitFor("密码长度需为 8-32 位")
        type(1, "wrong2026")
        click("登录")
        waitFor("手机号或密码错误")
        // A server refusal keeps the user on the login page, with no tab bar.
        assertFalse(shows("首页"))
        type(1, SELLER_PASSWORD)
        click("登录")
        waitFor("我的")
        assertTrue(shows("首页") && shows("懂你") && shows("发现"))
        assertEquals("小鲸", auth.user?.nickname)
    }

    @Test
    fun aSessionRevokedOnTheServerEndsAtTheNextStart() {
        login(BUYER_PHONE, BUYER_PASSWORD)
        launch()
        waitFor("我的")
        // A separate client with its own login plays the other device; the manager's tokens are
        // not used.
        val api = ZgAuthApi()
        // A password change on another device revokes this device's tokens.
        runBlocking { api.changePassword(api.login(BUYER_PHONE, BUYER_PASSWORD).accessToken, BUYER_PASSWORD, "blue2027x") }
        try {
            // Resetting the singletons and recreating the activity acts as an app restart;
            // restoring the session then meets the revoked tokens and the login home is shown.
            resetAppSingletons()
            compose.activityRule.scenario.recreate()
            waitFor("密码登录")
            assertEquals(null, auth.user)
        } finally {
            // Puts the original password back even on failure, since the backend is shared with
            // later tests.
            runBlocking { api.changePassword(api.login(BUYER_PHONE, "blue2027x").accessToken, "blue2027x", BUYER_PASSWORD) }
        }
    }

    private fun tickAgreement() {
        compose.onNodeWithText("我已阅读并同意").assertExists()
        // The agreement checkbox is taken as the third clickable node, so this depends on the
        // layout's node order.
        compose.onAllNodes(androidx.compose.ui.test.hasClickAction())[2].performClick()
        compose.onNodeWithContentDescription("已同意").assertExists()
    }
}
