/*
 * Drives the Mine page as the buyer account against a backend process of its own, swapped in
 * through AppTestBase's backend property. The tests cover the profile card, the nickname dialog
 * and its length rule, and the password dialog showing a server error and then succeeding. They
 * also cover the logout confirmation and avatars taken from the gallery or the camera and saved
 * through ZgUserAvatarStore, including a camera result that arrives after the activity was
 * recreated.
 */
package top.gartenor.app.mine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.gartenor.app.AppTestBase
import top.gartenor.app.TestBackend
import top.gartenor.app.auth.ZgUserAvatarStore

@RunWith(RobolectricTestRunner::class)
class MinePageTest : AppTestBase() {
    /**
     * Its own process, so password and avatar changes made here stay out of other classes' data.
     */
    override val backend: TestBackend get() = mineBackend

    private fun openMine() {
        login(BUYER_PHONE, BUYER_PASSWORD)
        launch()
        click("我的")
        waitFor("修改昵称")
    }

    /**
     * Writes a solid 64×48 PNG to stand as the picked or captured photo.
     */
    private fun picture(file: File): File {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(65, 110, 253)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    @Test
    fun cardShowsNicknameAndMaskedPhoneAndNicknameChanges() {
        openMine()
        // The phone is shown with its first three and last four digits kept.
        assertTrue(shows("阿蓝") && shows("138****0002"))
        click("修改昵称")
        waitFor("保存")
        // 21 characters, one over the 20-character limit, so the dialog must stay open with its
        // cancel button.
        type(0, "鲸".repeat(21))
        click("保存")
        waitFor("用户名长度需为 1-20 个字符")
        assertTrue(shows("取消"))
        type(0, "蓝蓝")
        click("保存")
        waitFor("昵称已更新")
        assertTrue(shows("蓝蓝"))
        assertEquals("蓝蓝", auth.user?.nickname)
    }

    @Test
    fun passwordChangeShowsTheServerMessageThenSucceeds() {
        openMine()
        click("修改密码")
        waitFor("保存")
        type(0, "not-my-pass1")
        type(1, "blue2027x")
        click("保存")
        waitFor("旧密码错误")
        type(0, BUYER_PASSWORD)
        click("保存")
        waitFor("密码已修改")
        // Changes the password back through the manager so later tests here can still log in with
        // BUYER_PASSWORD.
        runBlocking { auth.changePassword("blue2027x", BUYER_PASSWORD) }
    }

    @Test
    fun logoutAsksThenReturnsToLoginHome() {
        openMine()
        click("退出登录")
        waitFor("确定要退出当前账号吗？")
        click("退出")
        waitFor("密码登录")
        assertTrue(shows("手机登录"))
        assertEquals(null, auth.user)
    }

    @Test
    fun avatarFromGalleryOrCameraIsSavedAndShown() {
        openMine()
        val userId = auth.user!!.id
        // With no avatar the placeholder shows the nickname's first character; clicking it opens
        // the source chooser.
        click("阿")
        waitFor("从相册选择")
        assertTrue(shows("拍照") && shows("取消"))
        click("从相册选择")
        // The gallery result carries a file Uri to the picture in its data.
        answerStartedActivity(Intent().setData(Uri.fromFile(picture(File(context.cacheDir, "pick.png")))))
        // The placeholder text disappears once the saved image is shown.
        compose.waitUntil(5_000) { !shows("阿") }
        val first = ZgUserAvatarStore.get(context).avatarPath(userId)
        assertNotNull(first)

        // The avatar is now an image with no text, so it is reached as the first clickable node.
        compose.onAllNodes(hasClickAction())[0].performClick()
        waitFor("拍照")
        click("拍照")
        val capture = File(context.cacheDir, "avatar_capture.jpg")
        // The camera answers with no data; the photo is expected at avatar_capture.jpg in the
        // cache dir, written in the handler before the result is delivered.
        answerStartedActivity(null) { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            picture(capture)
        }
        // Waits for the stored path to differ from the gallery one, proving the capture replaced
        // it.
        compose.waitUntil(5_000) { ZgUserAvatarStore.get(context).avatarPath(userId) != first }
        assertTrue(File(ZgUserAvatarStore.get(context).avatarPath(userId)!!).isFile)
    }

    @Test
    fun aCaptureIsSavedWhenTheActivityWasRecreatedMeanwhile() {
        openMine()
        val userId = auth.user!!.id
        compose.onAllNodes(hasClickAction())[0].performClick()
        click("拍照")
        // The pending request is taken before recreation; its requestCode is used to deliver the
        // result to the new activity's registry.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        compose.activityRule.scenario.recreate()
        waitFor("修改昵称")
        picture(File(context.cacheDir, "avatar_capture.jpg"))
        compose.runOnUiThread { compose.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, null) }
        // The result reaches a launcher registered by the recreated activity, which must still
        // save the capture.
        compose.waitUntil(5_000) { ZgUserAvatarStore.get(context).avatarPath(userId) != null }
    }

    companion object {
        private val mineBackend by lazy { TestBackend() }

        @AfterClass
        @JvmStatic
        fun stopBackend() = mineBackend.stop()
    }
}
