/*
 * Tests the app's update flow. ZgUpdatePolicy's rules are checked directly. The UI tests run
 * against a backend whose data adds one release, version code 21, above the installed 20. They
 * cover the prompt after start and snoozing it, a forced release, the manual up-to-date message,
 * download and checksum check before the installer opens, the install-permission detour, and a
 * checksum mismatch. releaseBackend builds that data in a temp dir, and stopReleases ends the
 * process after each test.
 */
package top.gartenor.app.update

import android.content.SharedPreferences
import androidx.lifecycle.ViewModelProvider
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.gartenor.app.AppTestBase
import top.gartenor.app.TestBackend

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTestBase() {
    private var releases: TestBackend? = null
    /**
     * AppTestBase reads this property, so once releaseBackend has run the test talks to the
     * release process, otherwise to the shared default.
     */
    override val backend: TestBackend get() = releases ?: TestBackend.default
    /**
     * 21 bytes repeated 4096 times gives an 86016-byte file for download and digest checks.
     */
    private val apkBytes = "PK-not-really-an-apk-".repeat(4096).toByteArray()

    /** A stand-in whose data holds release 0.0.21 (forced when [minVersion] is 21). */
    private fun releaseBackend(minVersion: Int = 0, sha256: String? = null): TestBackend {
        val dir = Files.createTempDirectory("release").toFile()
        File(dir, "whale-0.0.21.apk").writeBytes(apkBytes)
        // Starts from the seed data so the accounts exist, then adds a releases array with the
        // single release.
        val seed = JSONObject(File("stubs/seed.json").readText())
        val release = JSONObject().put("version_code", 21).put("version_name", "0.0.21")
            .put("min_version_code", minVersion).put("changelog", "修复若干问题").put("file", "whale-0.0.21.apk")
        sha256?.let { release.put("sha256", it) }
        File(dir, "data.json").writeText(seed.put("releases", JSONArray().put(release)).toString())
        // Recording it in releases makes the backend property and stopReleases see it; its
        // constructor already pointed the app at it.
        return TestBackend(File(dir, "data.json")).also { releases = it }
    }

    @After
    fun stopReleases() {
        releases?.stop()
    }

    private fun startWith(backend: TestBackend) {
        // Points the properties at the chosen process again before logging in and launching.
        backend.use()
        login()
        launch()
    }

    private fun checkFromMinePage() {
        click("我的")
        waitFor("检查更新")
        click("检查更新")
        // The changelog text marks the update dialog as open.
        waitFor("修复若干问题")
    }

    /**
     * Polls for up to 10 s, idling Compose each round, until the activity has started another one,
     * and returns that intent.
     */
    private fun startedActivity(): Intent {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            shadowOf(compose.activity).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < end) { "no activity started" }
            Thread.sleep(50)
        }
    }

    @Test
    fun policyRules() {
        // Ten intervals, so now minus one interval stays positive.
        val now = 10 * ZgUpdatePolicy.AUTO_CHECK_INTERVAL_MS
        // Due exactly one interval after the last check, but not when the last check was 1 ms ago.
        assertTrue(ZgUpdatePolicy.isAutoCheckDue(now, now - ZgUpdatePolicy.AUTO_CHECK_INTERVAL_MS))
        assertFalse(ZgUpdatePolicy.isAutoCheckDue(now, now - 1))
        // No prompt while snoozed until 1 ms from now; one at the snooze end with one snooze left;
        // none once MAX_SNOOZES is reached even after the snooze expired.
        assertFalse(ZgUpdatePolicy.shouldAutoPrompt(now, now + 1, 0))
        assertTrue(ZgUpdatePolicy.shouldAutoPrompt(now, now, ZgUpdatePolicy.MAX_SNOOZES - 1))
        assertFalse(ZgUpdatePolicy.shouldAutoPrompt(now, 0, ZgUpdatePolicy.MAX_SNOOZES))
        // With the other two arguments at 21 and 20, raising the second from 20 to 21 turns the
        // release into a forced one.
        assertTrue(ZgUpdatePolicy.isForced(21, 21, 20))
        assertFalse(ZgUpdatePolicy.isForced(21, 20, 20))
        assertEquals(now + ZgUpdatePolicy.SNOOZE_MS, ZgUpdatePolicy.nextSnoozeUntil(now))
    }

    @Test
    fun threeSecondsAfterStartANewerReleasePromptsAndLaterSnoozesIt() {
        startWith(releaseBackend())
        // The installed build reports code 20, below the served release's 21.
        assertEquals(20L, currentVersionCode(context))
        // Advances the main looper 3 s so the delayed automatic check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        click("我的")
        waitFor("修复若干问题")
        assertTrue(shows("发现新版本 v0.0.21"))
        click("稍后")
        compose.waitUntil(5_000) { !shows("修复若干问题") }
        // ViewModelProvider returns the instance the activity holds, so its state reflects the
        // dialog just dismissed.
        val vm = ViewModelProvider(compose.activity)[ZgUpdateViewModel::class.java]
        assertTrue(vm.state.info != null && !vm.state.showUpdateDialog)
        // The private prefs are read by reflection to see the snooze: one count and an end time in
        // the future.
        val prefs = ZgUpdateViewModel::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(vm) as SharedPreferences
        assertEquals(1, prefs.getInt("snooze_count", 0))
        assertTrue(prefs.getLong("snooze_until", 0) > System.currentTimeMillis())
    }

    @Test
    fun aForcedReleaseCannotBeSnoozed() {
        startWith(releaseBackend(minVersion = 21))
        checkFromMinePage()
        // A forced release offers only the update action, with no later button.
        assertTrue(shows("立即更新"))
        assertFalse(shows("稍后"))
    }

    @Test
    fun manualCheckSaysUpToDateWhenNothingIsNewer() {
        startWith(TestBackend.default)
        click("我的")
        click("检查更新")
        waitFor("已是最新版本（v0.0.20）")
    }

    @Test
    fun confirmDownloadsChecksAndHandsTheApkToTheInstaller() {
        // Lets the app install packages before it starts, so confirming goes straight to the
        // installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        startWith(releaseBackend())
        checkFromMinePage()
        click("升级")
        val intent = startedActivity()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(context.cacheDir, "update/update.apk")
        // The file handed to the installer must match the served bytes exactly.
        assertEquals(digest(apkBytes), digest(apk.readBytes()))
    }

    @Test
    fun withoutInstallPermissionTheSettingsScreenOpens() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        startWith(releaseBackend())
        checkFromMinePage()
        click("升级")
        waitFor("请先允许安装未知来源应用")
        val intent = startedActivity()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings screen is opened for this app's own package.
        assertEquals("package:top.gartenor.app", intent.dataString)
    }

    @Test
    fun aWrongChecksumFailsTheDownload() {
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // 64 zeros form a well-shaped SHA-256 hex string that does not match the served file's
        // digest.
        startWith(releaseBackend(sha256 = "0".repeat(64)))
        checkFromMinePage()
        click("升级")
        waitFor("下载失败：安装包校验失败")
        // A download that fails the check leaves no file behind.
        assertFalse(File(context.cacheDir, "update/update.apk").exists())
    }

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte.
     */
    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
