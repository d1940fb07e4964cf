/*
 * Renders the signed-in user's account page: a profile card with avatar and masked phone, a list
 * of setting rows, and a set of dialogs stacked after the main column. All dialog visibility, the
 * shared busy flag and the single feedback line `msg` are remembered locally, and each row only
 * flips one of those flags. Update status is read from `updateVm.state` on every recomposition,
 * while its one-shot events are turned into `msg` by a long-lived collector. Opening the merchant
 * assistant replaces the whole page and returns early. After a new avatar is saved, its path is
 * stored, which reloads the bitmap.
 */
package top.gartenor.app.mine

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import com.galdetec.whalegoods.WhaleGoodsContent
import top.gartenor.app.auth.ZgAuthManager
import top.gartenor.app.auth.ZgUserAvatarPickerSheet
import top.gartenor.app.auth.ZgUserAvatarStore
import top.gartenor.app.update.UpdateEvent
import top.gartenor.app.update.ZgUpdateInstaller
import top.gartenor.app.update.ZgUpdateViewModel

/**
 * `dark` picks the palette. `updateVm` supplies both the observable update state and the event
 * stream consumed below.
 */
@Composable
fun ZgMinePage(dark: Boolean, updateVm: ZgUpdateViewModel) {
    val context = LocalContext.current
    // `user` is nullable. When it is null, the card shows empty texts and a "?" avatar, the avatar
    // tap is disabled, and no picker sheet is composed.
    val auth = ZgAuthManager.get(context)
    val user = auth.user
    val scope = rememberCoroutineScope()

    // In light mode `bg` and `card` are both 0xFFFFFFFF, so the card only stands apart from the
    // page in dark mode.
    val bg = if (dark) Color(0xFF111111) else Color(0xFFFFFFFF)
    val card = Color(if (dark) 0xFF1C1C1C else 0xFFFFFFFF)
    val text = Color(if (dark) 0xFFEDEDED else 0xFF1A1A1A)
    val sub = Color(if (dark) 0xFF9A9A9A else 0xFF8A8A8A)
    val accent = Color(0xFFE31218)

    // Each dialog flag lives above the merchant early return, so the flags survive while the
    // merchant page is shown. `busy` is shared by the nickname and password saves, so one request
    // in flight disables both save buttons.
    var nickDialog by remember { mutableStateOf(false) }
    var pwDialog by remember { mutableStateOf(false) }
    var logoutDialog by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf<String?>(null) }
    var avatarSheet by remember { mutableStateOf(false) }
    var merchantOpen by remember { mutableStateOf(false) }

    // 收集更新事件
    LaunchedEffect(Unit) {
        // Runs once for the life of this page. Silent check or download failures keep the current
        // message instead of replacing it; the install-permission and toast events show their hint.
        updateVm.events.collect {
            // The `when` covers each event type with one assignment to `msg`, so a newer event
            // simply overwrites the visible hint.
            when (it) {
                is UpdateEvent.UpToDate -> msg = "当前已是最新版本"
                is UpdateEvent.CheckError ->
                    msg = if (it.silent) msg else "检查更新失败，请稍后重试"
                is UpdateEvent.DownloadFailed ->
                    msg = if (it.silent) msg else "下载失败，请检查网络"
                // The hint is set first, so it still shows when the settings screen cannot open.
                is UpdateEvent.NeedInstallPermission -> {
                    msg = "请先允许安装未知来源应用"
                    // `runCatching` keeps a failure to launch the settings intent from crashing
                    // the page. The user still sees the hint set just above.
                    runCatching { context.startActivity(ZgUpdateInstaller.unknownSourceSettingsIntent(context)) }
                }
                is UpdateEvent.Toast -> msg = it.text
            }
        }
    }
    // Reading `updateVm.state` here makes the rows and the update dialog follow changes to
    // checking, info, downloading, progress, forceUpdate and message.
    val updateState = updateVm.state

    // 头像：按用户 id 加载并缩放
    val avatarStore = remember { ZgUserAvatarStore.get(context) }
    // The path is keyed on the user id and replaced when a new picture is saved; the bitmap is
    // loaded and scaled to 144 only when the path changes. It stays null when there is no user or
    // no stored avatar path.
    var avatarPath by remember(user?.id) { mutableStateOf(user?.id?.let { avatarStore.avatarPath(it) }) }
    // Keyed on the path, so choosing a new picture (which changes `avatarPath`) reloads the
    // bitmap. Other recompositions reuse the cached bitmap.
    val avatarBm: ImageBitmap? = remember(avatarPath) {
        avatarPath?.let { avatarStore.loadScaled(it, 144) }
    }

    // 鲸好物商家助手：整页打开，返回回到「我的」
    if (merchantOpen) {
        // The back handler is only registered while the merchant page is open, so system back
        // closes that page rather than leaving this screen.
        BackHandler { merchantOpen = false }
        WhaleGoodsContent(
            dark = dark,
            realNameStatus = user?.realnameStatus.orEmpty(),
            onBack = { merchantOpen = false },
        )
        // The return skips the card, rows and dialogs. The event collector and the flags declared
        // above stay composed, so update messages keep landing in `msg` meanwhile.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // 用户卡
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(card)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 头像；没有图片时显示昵称首字
            Box(
                Modifier.size(56.dp).clip(CircleShape).background(Color(0xFFF0F0F0))
                    .clickable(enabled = user != null) { avatarSheet = true },
                contentAlignment = Alignment.Center,
            ) {
                // With no bitmap, the fallback is the first nickname character uppercased. For
                // example, "alice" shows "A", while a missing or blank nickname shows "?".
                if (avatarBm != null) Image(
                    bitmap = avatarBm, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
                else Text(
                    text = user?.nickname?.take(1)?.uppercase().orEmpty().ifBlank { "?" },
                    color = sub, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(14.dp))
            // `weight(1f)` lets the name column take whatever width remains after the 56dp avatar
            // and the 14dp spacer.
            Column(Modifier.weight(1f)) {
                Text(user?.nickname.orEmpty(), color = text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text(user?.maskedPhone.orEmpty(), color = sub, fontSize = 13.sp)
            }
        }

        // `msg` is the page's single feedback line, drawn in the accent color. It is set to null
        // whenever a nickname or password save starts.
        msg?.let { Spacer(Modifier.height(8.dp)); Text(it, color = accent, fontSize = 13.sp) }
        Spacer(Modifier.height(16.dp))

        // 设置列表
        MineRow("修改昵称", text, sub) { nickDialog = true }
        MineRow("修改密码", text, sub) { pwDialog = true }
        MineRow("鲸好物商家助手", text, sub) { merchantOpen = true }
        // The label follows a priority order: checking, then a found version, then the idle label.
        // If `checking` is true while `info` is already set, the row still reads "检查更新中…". It
        // turns accent-colored whenever `info` is present.
        MineRow(
            if (updateState.checking) "检查更新中…"
            else if (updateState.info != null) "发现新版本 v${updateState.info?.versionName.orEmpty()}"
            else "检查更新",
            if (updateState.info != null) accent else text, sub
        ) {
            // Once a version is known, tapping reopens the existing update dialog instead of
            // starting another check.
            if (updateState.info != null) updateVm.showExistingUpdate()
            else updateVm.check(context)
        }
        MineRow("退出登录", Color(0xFFE5484D), sub) { logoutDialog = true }

        // The view model's own status text is shown separately from `msg`, in the dimmer color
        // under the list.
        updateState.message?.let { Spacer(Modifier.height(8.dp)); Text(it, color = sub, fontSize = 12.sp) }
    }

    // ── 修改昵称弹窗
    if (nickDialog) {
        // This state is remembered inside the `if`, so it leaves composition when the dialog
        // closes. Each opening therefore starts from the current nickname.
        var nick by remember { mutableStateOf(user?.nickname.orEmpty()) }
        AlertDialog(
            onDismissRequest = { nickDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !busy && nick.isNotBlank(),
                    onClick = {
                        busy = true; msg = null
                        scope.launch {
                            // Any exception from the update becomes a failed `Result`. `busy` is
                            // cleared before the outcome is checked, so the save button re-enables
                            // on success and on failure alike.
                            val r = runCatching { auth.updateNickname(nick) }
                            busy = false
                            // On failure the dialog stays open with the typed text kept, and `msg`
                            // shows the exception message, or "修改失败" if it has none.
                            if (r.isSuccess) { nickDialog = false; msg = "昵称已更新" }
                            else msg = r.exceptionOrNull()?.message ?: "修改失败"
                        }
                    },
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { nickDialog = false }) { Text("取消") } },
            title = {},
            text = {
                OutlinedTextField(
                    value = nick,
                    onValueChange = { nick = it },
                    label = { Text("昵称") },
                    singleLine = true,
                )
            },
        )
    }

    // ── 修改密码弹窗
    if (pwDialog) {
        // Both fields start empty on every opening, for the same reason as the nickname field.
        var oldPw by remember { mutableStateOf("") }
        var newPw by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { pwDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !busy && oldPw.isNotBlank() && newPw.isNotBlank(),
                    onClick = {
                        busy = true; msg = null
                        scope.launch {
                            // Follows the same pattern as the nickname save: clear busy, close the
                            // dialog only on success, otherwise show the error text.
                            val r = runCatching { auth.changePassword(oldPw, newPw) }
                            busy = false
                            if (r.isSuccess) { pwDialog = false; msg = "密码已修改" }
                            else msg = r.exceptionOrNull()?.message ?: "修改失败"
                        }
                    },
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { pwDialog = false }) { Text("取消") } },
            title = { Text("修改密码") },
            text = {
                Column {
                    OutlinedTextField(
                        value = oldPw, onValueChange = { oldPw = it },
                        label = { Text("原密码") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newPw, onValueChange = { newPw = it },
                        label = { Text("新密码") },
                        singleLine = true,
                    )
                }
            },
        )
    }

    // ── 新版本：变更日志 + 升级/稍后
    if (updateState.showUpdateDialog && updateState.info != null) {
        // The enclosing condition already required `info` to be non-null, and both are read from
        // the same state object in this pass.
        val info = updateState.info!!
        AlertDialog(
            onDismissRequest = { if (!updateState.forceUpdate) updateVm.snooze() },
            title = { Text("发现新版本 v${info.versionName}") },
            text = {
                Column {
                    if (info.changelog.isNotBlank()) Text(info.changelog, color = text, fontSize = 14.sp)
                    // Progress is shown only while downloading. During that time the confirm
                    // button below is disabled, so a second install cannot be started.
                    if (updateState.downloading) {
                        Spacer(Modifier.height(10.dp))
                        Text("下载中… ${updateState.progress}%", color = accent, fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !updateState.downloading,
                    onClick = { updateVm.installClicked(context) },
                ) { Text(if (updateState.forceUpdate) "立即更新" else "升级") }
            },
            dismissButton = if (updateState.forceUpdate) null else ({
                // When the update is forced, `dismissButton` is null, so "立即更新" is the only way
                // out of the dialog.
                TextButton(onClick = { updateVm.snooze() }) { Text("稍后") }
            }),
        )
    }

    // ── 更换头像：保存成功后卡片换成新图
    user?.let { u ->
        ZgUserAvatarPickerSheet(
            userId = u.id,
            show = avatarSheet,
            onDismiss = { avatarSheet = false },
            onSaved = { avatarPath = it },
        )
    }

    // ── 退出确认
    if (logoutDialog) {
        // Confirming calls `auth.logout()` and then closes the dialog. The page content then
        // reflects whatever `auth.user` holds on the next recomposition.
        AlertDialog(
            onDismissRequest = { logoutDialog = false },
            confirmButton = {
                Button(
                    onClick = { auth.logout(); logoutDialog = false },
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                ) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { logoutDialog = false }) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
        )
    }
}

/**
 * Draws one full-width tappable row, with `title` in `color` on the left and a chevron in `dim` on
 * the right.
 */
@Composable
private fun MineRow(title: String, color: Color, dim: Color, onClick: () -> Unit) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Transparent)
                .clickable(onClick = onClick)
                .padding(vertical = 16.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(title, color = color, fontSize = 16.sp)
            Text("›", color = dim, fontSize = 18.sp)
        }
    }
}
