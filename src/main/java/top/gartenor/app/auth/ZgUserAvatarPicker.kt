/*
 * Shows a user's avatar as a circle and lets the user replace it with a camera shot or an image
 * picked from the gallery. UserAvatar takes its first bitmap from ZgUserAvatarStore.cached during
 * composition and otherwise loads a scaled copy on the IO dispatcher, showing a person icon until
 * a bitmap exists. ZgUserAvatarPickerSheet registers two activity-result launchers and opens a
 * bottom sheet whose rows start them. Each result goes through applyImage, which runs the store's
 * save off the main thread and then either hands the saved path to onSaved or shows a toast.
 */
package top.gartenor.app.auth

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/* 圆形头像：有缓存/已加载的图就显示，否则灰色背景 + 人物图标；
   图片经 ZgUserAvatarStore 加载。 */
@Composable
fun UserAvatar(nickname: String, size: Dp = 40.dp, avatarPath: String? = null) {
    val context = LocalContext.current
    val store = remember { ZgUserAvatarStore.get(context) }
    // The bitmap is requested at three times the dp value, truncated to Int, so a 40.dp avatar
    // asks the store for 120 px.
    val targetPx = (size.value * 3f).toInt() // ~3x 像素防糊
    // Keyed on avatarPath, so a new path creates fresh state and sets the initial value from the
    // store's cached lookup, which runs synchronously during composition.
    val bitmap = remember(avatarPath) {
        mutableStateOf<ImageBitmap?>(
            if (avatarPath.isNullOrEmpty()) null else store.cached(avatarPath, targetPx),
        )
    }
    LaunchedEffect(avatarPath) {
        // If the cached lookup already produced a bitmap, the IO load is skipped; a changed key
        // cancels the previous effect and starts this check again on the new state.
        if (bitmap.value != null) return@LaunchedEffect
        // A null or empty path leaves null, which keeps the grey background and person icon.
        bitmap.value = if (avatarPath.isNullOrEmpty()) {
            null
        } else {
            withContext(Dispatchers.IO) { store.loadScaled(avatarPath, targetPx) }
        }
    }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFFF2F2F2)),
        contentAlignment = Alignment.Center,
    ) {
        val bmp = bitmap.value
        if (bmp != null) {
            Image(
                bitmap = bmp,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback icon is 55% of the avatar size, so a 40.dp avatar gets a 22.dp icon.
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(size * 0.55f),
                tint = Color(0xFF8A8A8A),
            )
        }
    }
}

/* 更换头像的底部栏：拍照（系统相机）或从相册选择；
   图片存入 ZgUserAvatarStore，成功后把保存路径交给 onSaved。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZgUserAvatarPickerSheet(
    userId: String,
    show: Boolean,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
) {
    val context = LocalContext.current
    val store = remember { ZgUserAvatarStore.get(context) }
    val scope = rememberCoroutineScope()
    // Saved with the instance state, so a capture survives the activity being recreated.
    var pendingCapture by rememberSaveable { mutableStateOf<File?>(null) }

    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        applyImage(scope, onSaved, context) { store.saveFromUri(userId, uri) }
    }

    val takeLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        val file = pendingCapture
        // The pending file is cleared before checking the result, so a cancelled or failed capture
        // is not reused by a later result.
        pendingCapture = null
        if (ok && file != null) {
            applyImage(scope, onSaved, context) { store.saveFromFile(userId, file) }
        }
    }

    // Both launchers are registered above this early return because each row calls onDismiss
    // before launching, so the sheet is usually hidden when the result arrives and the callbacks
    // must still be registered.
    if (!show) return
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
            Text(
                text = "更换头像",
                modifier = Modifier.padding(start = 24.dp, top = 8.dp, bottom = 8.dp),
                color = Color(0xFF1A1A1A),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            SheetRow("拍照") {
                onDismiss()
                // The fixed name in the cache directory means each capture overwrites the previous
                // one.
                val file = File(context.cacheDir, "avatar_capture.jpg")
                // Stored before launching so the TakePicture callback knows which file the camera
                // wrote into.
                pendingCapture = file
                // The authority is the package name plus ".fileprovider" and must match the
                // FileProvider configured for the app.
                val uri = FileProvider.getUriForFile(
                    context, context.packageName + ".fileprovider", file,
                )
                // A launch that throws, for example when no camera app can handle the request, is
                // turned into a toast.
                runCatching { takeLauncher.launch(uri) }
                    .onFailure { toast(context, "没有可用的相机") }
            }
            SheetRow("从相册选择") {
                onDismiss()
                runCatching {
                    pickLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                }.onFailure { toast(context, "无法打开相册") }
            }
            SheetRow("取消", onClick = onDismiss)
        }
    }
}

private fun applyImage(
    scope: CoroutineScope,
    onSaved: (String) -> Unit,
    context: Context,
    block: () -> String?,
) {
    scope.launch {
        // An exception thrown by block and a null return are both reduced to null and share the
        // same failure toast; after withContext the code resumes on the scope's dispatcher, where
        // the toast and onSaved run.
        val saved = withContext(Dispatchers.IO) { runCatching { block() }.getOrNull() }
        if (saved == null) {
            toast(context, "头像保存失败，请重试")
        } else {
            onSaved(saved)
        }
    }
}

private fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

@Composable
private fun SheetRow(label: String, onClick: () -> Unit) {
    // clickable comes before padding, so the whole 56.dp row, padding included, reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = Color(0xFF1A1A1A), fontSize = 16.sp)
    }
}
